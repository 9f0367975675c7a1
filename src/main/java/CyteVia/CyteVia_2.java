package CyteVia;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MediaManager;

/**
 * MIDlet lifecycle wrapper: the engine is created on the first startApp and torn down through
 * quit.
 */
public final class CyteVia_2 extends MIDlet {
	public GameCanvas engine = null;

	public CyteVia_2() {
		System.gc();
		engine = null;
	}

	public final void startApp() {
		// Only the first call builds the engine. Every call starts the game loop, which pauseApp
		// stops, so a resume after pauseApp shows the pause screen.
		if (this.engine == null) {
			this.engine = new GameCanvas(this);
			MediaManager.interrupted = false;
			MediaManager.paused = false;
			engine.soundId = -1;
			engine.initGame();
		}
		engine.resumeGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.stopTimers();
		}
	}

	public final void pauseApp() {
		if (engine != null) {
			engine.pendingKeyAction = 0;
			engine.pauseGame();
		}
		// Set even before any engine exists.
		MediaManager.paused = true;
	}

	public final void quit() {
		MediaManager.stopSound();
		this.engine.releaseImages();
		this.destroyApp(false);
		this.notifyDestroyed();
	}
}
