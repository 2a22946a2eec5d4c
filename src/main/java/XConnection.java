/*
 * The MIDlet creates the Game canvas and shows it. Asking showScreen for any other screen pauses
 * play and shows a name-entry form; its OK command passes the name to Game, advances the caller's
 * script, resumes play and switches back to the canvas. Pause and start are forwarded to the
 * canvas's hideNotify and showNotify.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener {

	public static Game gameCanvas;

	public Command okCommand;

	private static TextField nameField;

	public static String playerName = "";

	public Actor callback;

	public XConnection() {
		gameCanvas = new Game(this);
		this.showScreen(0, null);
	}

	public final void showScreen(int id, Actor caller) {
		if (id == 0) {
			Display.getDisplay(this).setCurrent(gameCanvas);
			return;
		}

		Game.setPlaying(false);
		// The caller is kept for commandAction, which advances it without a null check, so a
		// non-null actor must be passed here.
		callback = caller;

		Form form = new Form("请输入名字");
		form.setCommandListener(this);

		// The field takes up to 6 characters with constraint 0, meaning any text.
		nameField = new TextField("名字", "艾亚", 6, 0);
		okCommand = new Command("确定", 1, 1);

		form.append(nameField);
		form.addCommand(this.okCommand);
		Display.getDisplay(this).setCurrent(form);
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void startApp() throws MIDletStateChangeException {
		gameCanvas.showNotify();
	}

	public final void quit() {
		gameCanvas = null;
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			String name = nameField.getString();
			// An empty name leaves the form showing and changes nothing.
			if ((name == null) || (name.equals("")))
				return;
			nameField = null;
			this.okCommand = null;

			playerName = name;

			Game.playerName = playerName;
			Game.applyPlayerName();

			// The callback is advanced once the name has reached Game, so the script's next
			// lines show it.
			this.callback.advanceScript();
			this.callback = null;

			Game.setPlaying(true);
			this.showScreen(0, null);
		}
	}
}
