/*
 * Purchase screen that lists items as rows, with a detail panel below that shows the description
 * of the highlighted row. The constructor builds the rows from item ids, prepending 740 and
 * skipping ids that Res.item does not resolve. layout stacks the gold line, the list and the
 * detail panel from top to bottom. keyPressed moves the selection and refreshes the detail, or on
 * keypad 5 runs a blocking quantity dialog that polls keys and redraws itself about every 33 ms
 * until it is cancelled or a purchase succeeds.
 */
package unnamed;

import game.Game;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen
{
	private ItemList itemList;
	private DetailPanel detailPanel;
	private int animTick;

	public ShopScreen(int[] shopItems)
	{
		super("购买");
		itemList = new ItemList();
		detailPanel = new DetailPanel();
		animTick = 0;

		if(shopItems != null)
		{
			// item 740 is always listed first
			int[] items = new int[1+shopItems.length];
			items[0] = 740;
			System.arraycopy(shopItems, 0, items, 1, shopItems.length);
			for(int i = 0; i < items.length; i++)
			{
				Item item = Res.item(items[i]);
				if(item == null) continue;
				ItemStack stack = new ItemStack(item, 1);
				// Each row takes the item's list price as its unit price for the quantity dialog.
				ShopRow row = new ShopRow(stack, item.price);
				itemList.addComponent(row);
			}
		}
	}

	public final void paint(Graphics g, int offsetX, int offsetY)
	{
		animTick = (animTick + 1) % 20;
		g.setColor(0xFFE44B);
		g.drawString("拥有金钱:" + Main.player.gold, offsetX + width / 2, offsetY + 4, 17);
		super.paintChildren(g, offsetX, offsetY);
	}
	public final void layout()
	{
		int y = 4 + Gfx.lineHeight;
		setTop(y);
		y += Layout.gap;

		itemList.x = 4;
		itemList.y = y;
		itemList.w = width - 8;
		// The list takes whatever height remains after the gold line, the gaps and the fixed
		// detail panel height.
		itemList.h = height - y - DetailPanel.height - Layout.gap;
		addComponent(itemList);
		y += itemList.h;
		setTop(y);
		y += Layout.gap;

		detailPanel.x = 4;
		detailPanel.y = y;
		detailPanel.w = width - 8;
		detailPanel.h = DetailPanel.height;
		// Filled before the panel is added so it already shows the first selection.
		refreshDetail();
		addComponent(detailPanel);
	}

	private ShopRow selectedItem()
	{
		Component component = itemList.getSelected();
		// The cast relies on every list component being a ShopRow, which holds for the rows the
		// constructor adds.
		return (component != null) ? (ShopRow)component : null;
	}

	private void refreshDetail()
	{
		ShopRow item;
		if((item = selectedItem()) == null)
		{
			detailPanel.setText(null);
			return;
		}
		detailPanel.setText(item.stack.item.description());
	}

	public final boolean keyPressed(int key, int offset)
	{
		// The detail panel is cleared on every key before the key is handled.
		detailPanel.clear();

		switch(key)
		{
			case 50:
				itemList.moveUp();
				refreshDetail();
				break;
			case 56:
				itemList.moveDown();
				refreshDetail();
				break;
			case 53:
				ShopScreen selectFrom = this;
				
				ShopRow item;
				if((item = selectedItem()) == null) break;
				if(item.stack == null || item.stack.item == null) break;
				Item e = item.stack.item;
				int maxCount = 99;
				String title = e.name;
				int width = 140;
				int textWidth;
				// The dialog is at least 140 pixels wide, widened to the title width plus 24, so a
				// 130-pixel title gives 154.
				if((textWidth = Gfx.textWidth(title)) + 24 > 140)
					width = textWidth + 24;
				// Three text lines, each with 2 pixels of spacing, plus 8 pixels of padding.
				int boxHeight = (Gfx.lineHeight + 2) * 3 + 8;
				int boxX = selectFrom.bounds.x + (selectFrom.bounds.w - width) / 2;
				int boxY = selectFrom.bounds.y + (selectFrom.bounds.h - boxHeight) / 2;
				Graphics g = Game.screenGraphics;
				int count = 0;
				int total = 0;
				int ani = 0;
				// modal quantity dialog; runs until cancelled or a purchase succeeds
				while(true)
				{
					// Cycles 0 to 19, so ani / 4 moves the quantity arrows by 0 to 4 pixels.
					ani = (ani + 1) % 20;
					long startTime = System.currentTimeMillis();
					int closed;
					switch(Game.pollKey())
					{
						// -7 closes the dialog without buying.
						case -7:
							closed = 1;
						break;
						case 52:
							--count;
							if(count < 0) count = 0;
							// count is kept between 0 and maxCount, and total is recomputed from
							// it on every change.
							total = count * item.unitPrice;
							closed = 0;
						break;
						case 53:
							// Confirming a quantity of zero is ignored and the dialog stays open.
							if(count == 0)
							{
								closed = 0;
								break;
							}
							// Gold is checked before buying; if it is short, a toast is shown and
							// the dialog stays open.
							if(total > Main.player.gold)
							{
								new Toast("金钱不够", 2000L).show();
								closed = 0;
								break;
							}
							Item item1 = item.stack.item;
							int result = 0;
							
							// A negative result from buy is shown through Main.errorText, and gold
							// is deducted only after buy succeeds.
							if((result = Main.player.buy(item1, count)) < 0)
							{
								new Toast(Main.errorText(result), 2000L).show();
								closed = 0;
								break;
							}
							Main.player.addGold(-total);
							new Toast("购买成功", 2000L).show();
							closed = 1;
						break;
						case 54:
							++count;
							if(count > maxCount) count = maxCount;
							total = count * item.unitPrice;
							closed = 0;
						break;
						default:
							closed = 0;
						break;
					}
					if(closed != 0) break;
					int y = boxY + 4;
					g.setColor(0x938161);
					g.fillRect(boxX, y, width, (Gfx.lineHeight << 1) + 4);
					Gfx.drawText(g, 0, 0xFFFFFF, title, boxX + width / 2, y, 17);
					y += Gfx.lineHeight + 2;
					Gfx.drawText(g, 0x311B06, 0xFFE06B, total + " 钱", boxX + width / 2, y, 17);
					y += Gfx.lineHeight + 2;
					g.setColor(0xC5B096);
					g.fillRect(boxX, y, width, Gfx.lineHeight + 2);
					y += Gfx.lineHeight / 2 + 1;
					Gfx.drawNumber(g, Res.coin, count, boxX + width / 2, y, 3);
					Gfx.drawFrame(g, Res.scrollArrows, 0, boxX + 4 + 1 + 4 - ani / 4, y, 6);
					Gfx.drawFrame(g, Res.scrollArrows, 2, boxX + width - 4 - 1 - 4 + ani / 4, y, 10);
					// The panel frame is drawn after the contents, on top of them.
					UiDraw.drawPanel(g, UiDraw.panel, boxX, boxY, width, boxHeight);
					Game.canvas.flush();
					long delta = System.currentTimeMillis() - startTime;
					// Sleeps for whatever is left of a 33 ms frame, but never less than 5 ms.
					Gfx.sleep(Math.max(5L, 33L - delta));
				}
				
				return false;
		}
		return false;
	}

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}
}
