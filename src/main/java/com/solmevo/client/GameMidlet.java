/*
 * Entry point for the game: the constructor stores this MIDlet and the game canvas in static
 * fields, startApp shows the canvas, pauseApp passes to the canvas, and exitApp closes background
 * music before ending.
 */
package com.solmevo.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMidlet extends MIDlet {
	private boolean isStart;
	public static GameMidlet instance;
	public static GameScreen gameCanvas;

	public GameMidlet() {
		instance = this;
		gameCanvas = new GameScreen(this);
	}

	public void startApp() {
		// startApp can run again after pauseApp, and the flag means the canvas is set on the
		// display only the first time.
		if (!isStart) {
			this.isStart = true;
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {

	}

	public void exitApp(boolean type) {
		if(GameScreen.bgMusic!=null){
			GameScreen.bgMusic.close();
			GameScreen.bgMusic = null;
		}
		if (type) {
			this.openWap();
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// The static reference is cleared after notifyDestroyed, so later reads of instance see
		// null.
		instance = null;
	}

	public void openWap() {
		try {
			this.platformRequest("  ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
