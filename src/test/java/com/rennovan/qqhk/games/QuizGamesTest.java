/*
 * Plays each quiz activity for one round of 15 questions: the first answer is deliberately wrong
 * and the rest are right, read from each question's private answer index. The score line is then
 * checked, after each answer, on the results page and after a new round starts. A last test checks
 * that reset draws a different question list.
 */
package com.rennovan.qqhk.games;

import static com.rennovan.qqhk.games.Play.get;
import static com.rennovan.qqhk.games.Play.run;
import static com.rennovan.qqhk.games.Play.score;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizGamesTest {

    /** Answers the first question wrongly and the rest rightly, then starts a new round. */
    private void playRound(Class<? extends BaseGameActivity> quiz) {
        BaseGameActivity game = Play.start(quiz);
        // 200 ms of looper time let the quiz build its questions and options before they are read.
        run(200);
        for (int i = 0; i < 15; i++) {
            int answer = get(((List<?>) get(game, "questions")).get(i), "answer");
            LinearLayout options = get(game, "optionsBox");
            // For the first question, (answer + 1) modulo the number of options is always a
            // different option, so it is the wrong one.
            options.getChildAt(i == 0 ? (answer + 1) % options.getChildCount() : answer).performClick();
            // The first answer is wrong, so after answering question i the count is i.
            assertEquals("✅ " + i + "/15", score(game));
            ((Button) get(game, "btnNext")).performClick();
        }
        assertEquals("✅ 最终 14/15", score(game));
        // The results page's button starts a new round.
        ((Button) get(game, "btnNext")).performClick();
        assertEquals("✅ 0/15", score(game));
        // The new round shows its option buttons again.
        assertEquals(View.VISIBLE, ((LinearLayout) get(game, "optionsBox")).getChildAt(0).getVisibility());
    }

    @Test
    public void quizScoresToItsResultsAndStartsAgain() {
        playRound(QuizActivity.class);
    }

    @Test
    public void riddleQuizScoresToItsResultsAndStartsAgain() {
        playRound(RiddleQuizActivity.class);
    }

    @Test
    public void triviaQuizScoresToItsResultsAndStartsAgain() {
        playRound(TriviaQuizActivity.class);
    }

    @Test
    public void quizResetButtonDrawsANewSet() {
        QuizActivity game = Play.start(QuizActivity.class);
        run(200);
        List<?> first = get(game, "questions");
        ((LinearLayout) get(game, "optionsBox")).getChildAt(0).performClick();
        game.btnReset.performClick();
        assertEquals("✅ 0/15", score(game));
        // A different list object shows that reset drew a new set rather than keeping the old one.
        assertNotSame(first, get(game, "questions"));
    }
}
