/*
 * Form with a name field and OK and back commands. OK records the current score under the typed
 * name, or a default name when the field is empty, then shows the score list and returns the
 * display to the game canvas. Back returns without recording.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ScoreNameForm extends Form implements CommandListener {

    /**
     * The maximum size of 5 limits the name to five characters; TextField.ANY accepts any text.
     */
    private TextField nameField = new TextField("名字", "",5, TextField.ANY);
    private Command okCommand;
    private Command backCommand;
    private String name;

    public ScoreNameForm() {
        super("记录打狗排名");
        append(nameField);
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command comm, Displayable disp) {
        if (comm == okCommand) {
            String tmp = nameField.getString();
            name = tmp == null || tmp.length() == 0 ? "打狗英雄" : tmp;
            GameCanvas.instance.recordScore(name);
            GameCanvas.instance.showScores();
            GameCanvas.display.setCurrent(GameCanvas.instance);
        } else if (comm == backCommand) {
            GameCanvas.display.setCurrent(GameCanvas.instance);
        }
    }
}
