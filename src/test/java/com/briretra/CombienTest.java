/*
 * Drives the combien activity under Robolectric: each test starts it from the package's launcher
 * intent, and each test ends by setting the activity's perdu flag. Helpers look up views, click
 * and then drain the main looper, and type into the guess field. The newQuestion helper finds the
 * drawn question's answer by matching the buzzer's text against the question array. Tests cover
 * the first screen and menu, the guess controls, scoring, the menu actions, the countdown and the
 * running mean. The activity counts time on a real thread by the wall clock, so some tests sleep
 * and then idle the main looper, letting the updates that thread posts reach the views.
 */
package com.briretra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of combien, through the activity that the launcher intent starts. */
@RunWith(RobolectricTestRunner.class)
public class CombienTest {
    /**
     * Kept so the first test can check which activity the launcher intent names.
     */
    private Intent launch;
    private ActivityController<combien> controller;
    private combien activity;

    @Before
    public void launch() {
        // The host's part: Robolectric's MediaPlayer.create plays only media it has been told of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.briretra/" + R.raw.boing),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // Resolves the launcher activity declared for the package, so the tests start the activity
        // the launcher starts.
        launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.briretra");
        // setup() takes the activity through create, start, resume and visible before any test
        // touches its views.
        controller = Robolectric.buildActivity(combien.class, launch).setup();
        activity = controller.get();
    }

    /** Ends the round, so that the activity's polling thread posts nothing into the next test. */
    @After
    public void endRound() {
        activity.perdu = true;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper, so the views read next already show
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(Object guess) {
        ((TextView) activity.findViewById(R.id.EditTextpropose)).setText(String.valueOf(guess));
    }

    /** Presses the buzzer for a new question and returns its answer. */
    private long newQuestion() {
        click(R.id.ButtonEnvoyer);
        // The buzzer shows the drawn question as its own text, and that question's position in the
        // question array indexes the reponse array, so the two arrays must keep the same order and
        // length. If the text is not in the array, indexOf gives -1 and the array read throws.
        int index = Arrays.asList(activity.getResources().getStringArray(R.array.question)).indexOf(text(R.id.ButtonEnvoyer));
        return activity.getResources().getIntArray(R.array.reponse)[index];
    }

    /** Presses the buzzer on the guess and returns the score line. */
    private String guess(Object guess) {
        type(guess);
        click(R.id.ButtonEnvoyer);
        return text(R.id.TextResult2);
    }

    private static String score(double score) {
        // Locale.ROOT keeps the decimal point a dot whatever the device locale, so score(50) gives
        // " Score : 50.00 %".
        return String.format(Locale.ROOT, " Score : %.2f %%", score);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    @Test
    public void startShowsTheScreenAndTheMenu() {
        assertEquals(combien.class.getName(), launch.getComponent().getClassName());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress());
        assertEquals("-10", text(R.id.moinsdix));
        assertEquals("-1", text(R.id.moinsun));
        assertEquals("1", text(R.id.EditTextpropose));
        assertEquals("+1", text(R.id.plusun));
        assertEquals("+10", text(R.id.plusdix));
        assertNotNull(activity.findViewById(R.id.seekbar));
        assertTrue(((RadioButton) activity.findViewById(R.id.option1)).isChecked());
        assertEquals("x1000000", text(R.id.option1000000));
        assertEquals(activity.getString(R.string.entreeInfo), text(R.id.ButtonEnvoyer));
        assertEquals("", text(R.id.TextResult) + text(R.id.TextResult2));

        // A PopupMenu supplies a bare Menu for onCreateOptionsMenu to fill, so the items can be
        // checked without an action bar.
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.ButtonEnvoyer));
        assertTrue(activity.onCreateOptionsMenu(popup.getMenu()));
        for (int id : new int[] {R.id.option, R.id.Regles, R.id.about, R.id.timer, R.id.cinqs, R.id.huits, R.id.global, R.id.quitter}) {
            assertNotNull(popup.getMenu().findItem(id));
        }
    }

    @Test
    public void buzzerShowsANewQuestionAndResetsTheGuess() {
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(7);
        // Slider 7 times the x10 scale gives 70.
        click(R.id.option10);
        assertEquals("70", text(R.id.EditTextpropose));

        click(R.id.ButtonEnvoyer);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.question)).contains(text(R.id.ButtonEnvoyer)));
        assertEquals("", text(R.id.TextResult).trim() + text(R.id.TextResult2).trim());
        // A new question resets the slider to 1, the scale to x1 and the field to 1.
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(((RadioButton) activity.findViewById(R.id.option1)).isChecked());
        assertEquals("1", text(R.id.EditTextpropose));
        assertFalse(activity.perdu);
    }

    @Test
    public void everyQuestionCanComeUp() {
        List<String> questions = Arrays.asList(activity.getResources().getStringArray(R.array.question));
        Set<String> seen = new HashSet<>();
        // At most 300 draws, so a question that never comes up fails the assertion instead of
        // hanging. Each guess(0) scores the round, so the next press draws again.
        for (int i = 0; i < 300 && seen.size() < questions.size(); i++) {
            newQuestion();
            seen.add(text(R.id.ButtonEnvoyer));
            guess(0);
        }
        assertEquals(new HashSet<>(questions), seen);
    }

    @Test
    public void sliderScaleAndButtonsSetTheGuess() {
        click(R.id.moinsdix);
        click(R.id.moinsun);
        // From 1, both -10 and -1 leave the field at 1.
        assertEquals("the buttons, like the slider, go no lower than 1", "1", text(R.id.EditTextpropose));
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(25);
        assertEquals("25", text(R.id.EditTextpropose));
        int[] presses = {R.id.option1000, R.id.plusdix, R.id.plusun, R.id.moinsdix, R.id.moinsun, R.id.option1000000, R.id.option10};
        // Buttons step by the chosen scale: 25 at x1000 is 25000, +10 adds 10000 to give 35000, +1
        // adds 1000 to give 36000, -10 gives 26000, -1 gives 25000, then x1000000 gives 25000000
        // and x10 gives 250.
        String[] shown = {"25000", "35000", "36000", "26000", "25000", "25000000", "250"};
        for (int i = 0; i < presses.length; i++) {
            click(presses[i]);
            assertEquals(shown[i], text(R.id.EditTextpropose));
        }
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(0);
        // With x10 still chosen, slider 0 shows 10, so 0 is taken as 1 before scaling.
        assertEquals("slider 0 counts as 1", "10", text(R.id.EditTextpropose));
    }

    @Test
    public void buzzerScoresTheTypedGuessThenDrawsTheNextQuestion() {
        long answer = newQuestion();
        assertEquals(" Score : 100.00 %", guess(answer));
        assertEquals(activity.getString(R.string.reponsestring) + " " + answer, text(R.id.TextResult));

        // The press after a scored round draws the next question and clears the answer line.
        click(R.id.ButtonEnvoyer);
        assertEquals("", text(R.id.TextResult).trim());
        assertFalse(activity.perdu);
    }

    @Test
    public void scoringRules() {
        long answer = newQuestion();
        // Guessing double the answer scores half: 100 times answer over guess.
        assertEquals("too high", score(50), guess(answer * 2));
        answer = newQuestion();
        // Too low scores 100 times guess over answer, with the integer half of the answer as the
        // guess. For an answer of 7 the guess is 3, which scores 42.86 %.
        assertEquals("too low", score(100.0 * (answer / 2) / answer), guess(answer / 2));
        newQuestion();
        assertEquals("a guess of 0", score(0), guess(0));
        newQuestion();
        assertEquals("an empty field scores as 0", score(0), guess(""));
        answer = newQuestion();
        // Redraws, at most 300 times, until the answer reaches 10000, so the capped score below
        // still shows nonzero digits.
        for (int i = 0; i < 300 && answer < 10000; i++) {
            guess(0);
            answer = newQuestion();
        }
        // The guess of 5000000000 counts as 1000000000, so the score is answer / 1e9 * 100. An
        // answer of 50000 gives 0.00005 * 100 = 0.005 %, which prints as 0.01 %.
        assertEquals("capped at 1000000000", score(answer / 1e7), guess(5000000000L));
    }

    @Test
    public void menuReglesShowsTheRules() {
        menu(R.id.Regles);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Regles), shadowOf(dialog).getTitle().toString());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        String rules = String.join("\n", activity.getString(R.string.ReglesUn), activity.getString(R.string.ReglesDeux),
                activity.getString(R.string.ReglesTrois), activity.getString(R.string.ReglesQuatre), activity.getString(R.string.ReglesCinq));
        assertEquals("each rule once, in order", rules, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void menuAboutToastsTheAuthor() {
        menu(R.id.about);
        assertEquals("Par Alex Martin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuTimerSetsTheLengthOfTheRunningRound() throws InterruptedException {
        long start = System.currentTimeMillis();
        // Starts a round, so the timer change applies to a running countdown.
        click(R.id.ButtonEnvoyer);
        menu(R.id.huits);
        assertEquals(activity.getString(R.string.timervingt), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        int progress = ((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress();
        // Progress is a percentage of 20 s, so it rises by 1 for every 200 ms. After 1.1 s it can
        // be at most 5.
        assertTrue("the share of 20 s: " + progress, progress > 0 && progress <= (System.currentTimeMillis() - start) / 200);
        menu(R.id.cinqs);
        assertEquals(activity.getString(R.string.timerdix), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuQuitterFinishes() throws InterruptedException {
        menu(R.id.quitter);
        assertTrue(activity.isFinishing());
        // Takes the activity through to destroy, then gives the polling thread up to 1 s to notice
        // and end.
        controller.pause().stop().destroy();
        activity.t.join(1000);
        assertFalse("the polling thread ends with the activity", activity.t.isAlive());
    }

    @Test
    public void countdownScoresTheFieldWhenTheTimeIsUp() throws InterruptedException {
        // Fills the field with the exact answer, so the score forced when time runs out is 100 %.
        type(newQuestion());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress() > 0);
        // Before time is up the countdown has advanced, but no round has been scored yet.
        assertEquals("", text(R.id.TextResult2).trim());
        // The activity's thread runs on the wall clock: this waits out the real 10 s.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            // 300 waits of 50 ms, about 15 s, cover the 10 s round, and the loop stops at the
            // first toast.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.perdu), ShadowToast.getTextOfLatestToast());
        assertEquals(" Score : 100.00 %", text(R.id.TextResult2));
    }

    @Test
    public void buzzerVibratesAndPlaysBoing() {
        click(R.id.ButtonEnvoyer);
        // The buzzer vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(activity.mp.isPlaying());
    }

    private String global(String mean, int rounds) {
        // Builds the toast text the global item is expected to show: the mean, then the count of
        // scored rounds.
        return activity.getString(R.string.resglob) + mean + " % " + activity.getString(R.string.encoup) + " " + rounds + activity.getString(R.string.coups);
    }

    @Test
    public void menuGlobalToastsTheMeanOverScoredRounds() {
        menu(R.id.global);
        // With no scored round, the mean shows as 0.00 over 0 rounds.
        assertEquals("before any round", global("0.00", 0), ShadowToast.getTextOfLatestToast());
        guess(newQuestion());
        newQuestion();
        guess(0);
        menu(R.id.global);
        // One round at 100 % and one at 0 % average to 50.00 over 2 rounds.
        assertEquals(global("50.00", 2), ShadowToast.getTextOfLatestToast());
    }
}
