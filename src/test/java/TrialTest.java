/*
 * Checks the trial gate, TrialController, against the launch count kept in the record store under
 * pc. Each new controller counts a launch, and its info, notice and expired screens are stepped by
 * poll with key codes and by handleKey. App properties set the launch limit, hide the links or
 * turn the gate off, while Game records the link requests and MIDlet ends that follow. After each
 * test the overrides and requests are cleared and an ended MIDlet is taken back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class TrialTest {
    static {
        Game.data();
    }

    @After
    public void restore() {
        Game.properties.clear();
        Game.requests.removeAllElements();
        Game.revive();
    }

    private static int launches() {
        return GameHost.readRecord("pc")[0];
    }

    private static String shownText() throws Exception {
        Object[] s = (Object[]) Game.get(GameHost.class, "shownScreen");
        StringBuffer text = new StringBuffer();
        Vector rows = (Vector) s[4];
        for (int i = 0; i < rows.size(); i++) {
            text.append(((Object[]) rows.elementAt(i))[1]).append('|');
        }
        return text.toString();
    }

    @Test
    public void aLaunchIsCountedAndTheInfoScreenContinues() throws Exception {
        Game.properties.put("12", "50");
        int before = launches();
        TrialController gate = new TrialController();
        assertEquals(before + 1, launches());
        // poll returns 0 while the screen is up; -7 leaves it showing and -6 closes it with 4.
        assertEquals(0, gate.poll(0));
        assertTrue(shownText(), shownText().indexOf("Launches left: " + (50 - before)) != -1);
        assertEquals(0, gate.poll(-7));
        assertEquals(4, gate.poll(-6));
        assertFalse(Game.destroyed);
        // the menu's trial item and the notice during play show the gate's other screens again
        assertTrue(gate.handleKey(gate.getMode()));
        assertEquals(0, gate.poll(0));
        assertEquals(4, gate.poll(-7));
    }

    @Test
    public void theNoticeComesBackAfterTheSetPlayTime() throws Exception {
        GameData data = Game.data();
        // The default gap between notices is 120000 ms; the test shortens it and puts it back in
        // finally, so later tests keep the default.
        int timeout = data.trial.timeoutMs;
        assertEquals(120000, timeout);
        try {
            data.trial.timeoutMs = 400;
            Game.play(0);
            // Up to 25 frames wait for the first notice, enough for 400 ms at 20 ms each.
            for (int i = 0; i < 25 && data.state == GameData.PLAY; i++) {
                Game.step(1);
            }
            assertEquals(GameData.TRIAL, data.state);
            // One more frame paints the trial screen, so shownScreen holds its text.
            Game.step(1);
            assertTrue(shownText().startsWith("This is a trial version.|Launches left: "));
            Game.key(-6);
            assertEquals(GameData.PLAY, data.state);
            // 400 ms of play: 20 frames of 20 ms
            Game.step(19);
            assertEquals(GameData.PLAY, data.state);
            Game.step(1);
            assertEquals(GameData.TRIAL, data.state);
            Game.step(1);
            Game.key(-6);
        } finally {
            data.trial.timeoutMs = timeout;
        }
    }

    @Test
    public void pastTheLimitOnlyTheExpiredScreenShows() throws Exception {
        // Setting the limit to the current count means the constructor's own count passes it.
        Game.properties.put("12", "" + launches());
        TrialController gate = new TrialController();
        assertEquals(0, gate.poll(0));
        assertTrue(shownText().startsWith("The trial has ended.|Buy the full game"));
        // After handleKey(2), -6 requests the buy link and ends the MIDlet; later keys leave the
        // gate at 0.
        gate.handleKey(2);
        assertEquals(0, gate.poll(-6));
        assertEquals("http://localhost:8080/buy", Game.requests.elementAt(0));
        assertTrue(Game.destroyed);
        assertEquals(0, gate.poll(-7));
        assertEquals(0, gate.poll(-6));

        Game.revive();
        // On a fresh gate after handleKey(4), -7 ends the MIDlet.
        gate = new TrialController();
        gate.handleKey(4);
        gate.poll(0);
        assertEquals(0, gate.poll(-7));
        assertTrue(Game.destroyed);
    }

    @Test
    public void nolinkHidesEveryLinkAction() throws Exception {
        Game.properties.put("10", "nolink");
        Game.properties.put("12", "1");
        TrialController gate = new TrialController();
        gate.poll(0);
        // With nolink the expired screen has no buy line, -6 does nothing, and no request is made
        // at all.
        assertEquals("The trial has ended.|Thank you for playing.|", shownText());
        assertEquals(0, gate.poll(-6));
        assertFalse(Game.destroyed);
        gate.handleKey(4);
        gate.poll(0);
        assertNull(GameHost.nextEvent((Object[]) Game.get(GameHost.class, "shownScreen"), -6));
        assertEquals(0, gate.poll(-7));
        assertTrue(Game.destroyed);
        assertEquals(0, Game.requests.size());
    }

    @Test
    public void withoutALinkPropertyTheGateIsOff() {
        // An empty value removes the property, as Game maps it to null; poll then gives 2 at once,
        // and the gate has no title and takes no keys.
        Game.properties.put("10", "");
        TrialController gate = new TrialController();
        assertEquals(2, gate.poll(0));
        assertNull(gate.getTitle());
        assertFalse(gate.handleKey(2));
    }
}
