package app.battle;

import app.data.ResourceLoader;
import game.GameCanvas;
import game.util.GameUtil;
import game.ui.Panel;
import game.ui.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Widget {

    private static int logoIndices[] = {
        0, 1, 2
    };

    public SplashScreen() {
        super(null, 4);
    }

    public final void start() {
    }

    /**
     * Runs the whole splash in one call, blocking up to six seconds when all three logos load.
     */
    public final boolean tick() {
		Image img;
        // Show each logo that exists on a white screen for two seconds
        for(int i = 0; i < logoIndices.length; i++) {
            // A logo that fails to load is skipped without any pause.
            if((img = GameUtil.loadImage(new StringBuffer().append("/logo").append(logoIndices[i]).append(".png").toString())) != null) {
				GameCanvas.fillScreen(GameCanvas.graphics, 0xffffff);
				GameCanvas.graphics.drawImage(img, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
				GameCanvas.instance.repaintNow();
                GameUtil.sleep(2000L);
            }
        }

        Panel.cornerImage = GameUtil.loadImage("/border.png");
        // The digit width is a thirteenth of the strip width, so a 130-pixel image gives 10; a missing
        // image leaves it unchanged.
        if((ResourceLoader.numberImage = GameUtil.loadImage("/num.png")) != null)
            ResourceLoader.digitWidth = ResourceLoader.numberImage.getWidth() / 13;
        ResourceLoader.bigNumberImage = GameUtil.loadImage("/num_big.png");
        ResourceLoader.arrowImage = GameUtil.loadImage("/arrow.png");
		
        ResourceLoader.loadItemIndex();
        return true;
    }

    public final void paintAt(Graphics g, int left, int top) {
    }

    public final void detach() {
    }

}
