/*
 * Pairs one bag slot's item with how many of it are held.
 */
package game.item;

/**
 * 背包中的一格: 物品和数量
 */
public final class ItemStack {

	public SkillItem item = null;
	public int count = 0;

	public ItemStack(SkillItem item, int count) {
		this.item = item;
		this.count = count;
	}
}
