package com.lanravo.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;

import java.math.BigDecimal;

/**
 * A game's own activity, the host's part only: its "Play" button opens the SDK, and when the SDK
 * starts it for a match, it plays and reports the score.
 */
public class ExampleGameActivity extends LanravoActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The SDK sets START_MATCH_INTENT_EXTRA when it starts this activity for a match. A plain
    // launch has no extra, which reads as false, so it shows the Play button.
    if (getIntent().getBooleanExtra(START_MATCH_INTENT_EXTRA, false)) {
      TextView status = new TextView(this);
      // text1 and button1 are the ids the runner uses to find these views.
      status.setId(android.R.id.text1);
      status.setText("Playing a match");
      setContentView(status);
    } else {
      Button play = new Button(this);
      play.setId(android.R.id.button1);
      play.setText("Play");
      play.setOnClickListener(v -> Lanravo.launch(this));
      setContentView(play);
    }
  }

  /** The match is over: the player scored {@code points}. */
  public void finishMatch(int points) {
    // An int converts to BigDecimal exactly, so 42 points is reported as 42.
    Lanravo.reportScore(this, BigDecimal.valueOf(points));
  }
}
