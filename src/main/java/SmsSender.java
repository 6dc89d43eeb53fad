/*
 * Runs a small state machine that lets the user send the stored message text as an SMS. Repeated
 * update calls share static state: each state shows a MenuScreen, except state 1, which shows a
 * Form with a phone-number field that commandAction later answers. sendSms then sends the text
 * over a wireless messaging connection and picks the success or failure screen. reset clears every
 * field, so the next run starts again at state 0.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements CommandListener, Runnable {

    private static MenuScreen[] screens;
    private static MenuScreen currentScreen;
    private static String phoneNumber;
    private static String messageText;
    private static String sendLabel;
    /**
     * Step of the flow: 0 opening screen, 1 phone form, 2 sending, 3 sent, 4 send failed, 5 empty
     * number, -1 cancelled from the form.
     */
    private static int state = 0;

    private static Form form;
    private static TextField phoneField;
    private static Command sendCommand;
    private static Command cancelCommand;
    private static SmsSender instance;

    private static MessageConnection connection;

    public static void setMessageText(String text) {
        messageText = text;
    }

    /**
     * Returns 0 while the flow continues and 1 once the sent screen is acknowledged. It returns 2
     * on declining at the opening screen, cancelling the form or acknowledging a failure; any
     * non-zero result resets everything first.
     */
    public static int update(int dt) {
        AppEngine.resetDisplay();
        int result = 0;
        if (state == -1) {
            reset();
            return 2;
        }

        if (screens == null) {
            initScreens();
        }

        // A new state shows up as currentScreen no longer matching screens[state]; this branch
        // only switches the display and returns, so that state's logic runs on the next call.
        if (currentScreen == null || currentScreen != screens[state]) {

            if (state == 1) {
                // While the form is up currentScreen is null, so the form is built once on leaving
                // a MenuScreen; later calls do nothing until commandAction changes state.
                if (currentScreen != null) {
                    currentScreen = null;
                    AppEngine.clearState();
                    AppEngine.setBusy(false);

                    // A phone number of at most 15 characters.
                    phoneField = new TextField(AppEngine.getText(467), "", 15, TextField.PHONENUMBER);
                    form = new Form(AppEngine.getText(38));
                    form.append(phoneField);
                    form.append(messageText);
                    sendCommand = new Command(AppEngine.getText(468), Command.SCREEN, 0);
                    cancelCommand = new Command(AppEngine.getText(10), Command.BACK, 0);
                    form.addCommand(sendCommand);
                    form.addCommand(cancelCommand);

                    if (instance == null) {
                        instance = new SmsSender();
                    }
                    form.setCommandListener(instance);
                    AppEngine.show(form);
                }
            } else {
                currentScreen = screens[state];
                currentScreen.show();
            }
            return 0;
        }

        // Reached on the call after screens[2] was shown; an empty number leads to screen 5,
        // otherwise the form is hidden and sendSms sets state 3 or 4.
        if (state == 2) {
            try {
                phoneNumber = phoneField.getString();
                if (phoneNumber == null || phoneNumber.equals("")) {
                    state = 5;
                } else {
                    AppEngine.hideForm();
                    sendSms();
                }
            } catch (Exception e) {
            }
        } else {
            int[] event;
            if ((event = currentScreen.processKey(dt)) != null) {
                if (state == 0) {
                    // 5 is the command given to screen 0 in initScreens; any other event moves on
                    // to the phone form.
                    if (event[1] == 5) {
                        result = 2;
                    } else {
                        state = 1;
                    }
                }
                if (state == 3) {
                    result = 1;
                }
                if (state == 4) {
                    result = 2;
                }
                // Back to state 1 with currentScreen still set, so the next update builds a fresh,
                // empty form.
                if (state == 5) {
                    state = 1;
                }
            }
        }
        if (result != 0) {
            reset();
        }
        return result;
    }

    /**
     * Index i is the screen for state i; screens 3 to 5 get only soft key 1, which dismisses them.
     */
    public static void initScreens() {
        if (sendLabel == null) {
            sendLabel = AppEngine.getText(462);
        }
        screens = new MenuScreen[6];
        String title = AppEngine.getText(38);
        String label = null;
        int softKey = -1;
        int command = -1;
        for (int i = 0; i < 6; i++) {

            label = null;
            softKey = -1;
            command = -1;

            if (i == 0) {
                label = sendLabel;
                softKey = 1;
                command = 5;
            }

            if (i == 2) {
                label = AppEngine.getText(463);
            }

            if (i == 3) {
                label = AppEngine.getText(464);
                softKey = 1;
            }

            if (i == 4) {
                label = AppEngine.getText(465);
                softKey = 1;
            }

            if (i == 5) {
                label = AppEngine.getText(466);
                softKey = 1;
            }

            screens[i] = new MenuScreen();
            screens[i].init(1, 1, 0);
            screens[i].setTitle(title, (Image) null, 1);
            screens[i].setItem(0, 1, label, (Image[]) null, 0);
            screens[i].setSize(AppEngine.getWidth(), AppEngine.getHeight());

            if (softKey != -1) {
                screens[i].setCommand(softKey, 0);
            }
            if (command != -1) {
                screens[i].setCommand(command, 1);
            }
        }
    }

    public static void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paintAt(g, 0, 0);
        }
    }

    public static void handlePointer(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handlePointer(x, y);
        }
    }

    private static void reset() {
        AppEngine.clearState();

        state = 0;
        screens = null;
        currentScreen = null;
        messageText = null;
        sendLabel = null;

        sendCommand = null;
        cancelCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands count only during the form stage; busy stays raised until update acts on the
        // new state.
        if (state == 1) {
            if (c == sendCommand) {
                state = 2;
            } else {
                state = -1;
            }
            AppEngine.setBusy(true);
        }
    }

    public final void run() {
    }

    private static void sendSms() {
        try {
            /* Open MessageConnection object */
            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
            
            TextMessage outMsg = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);

            outMsg.setAddress("sms://" + phoneNumber);
            outMsg.setPayloadText(messageText);
            connection.send(outMsg);

            state = 3;
        } catch (Exception e) {
            state = 4;
        } finally {
            // The connection is closed and nulled whatever the outcome, and a failure to close is
            // ignored so the chosen state stands.
            try {
                if (connection != null) {
                    /* Close MessageConnection object */
                    connection.close();
                }
                connection = null;
            } catch (Exception e1) {
            }
        }
    }
}
