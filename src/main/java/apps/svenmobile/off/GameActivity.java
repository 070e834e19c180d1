/*
 * Runs a reflex game with the camera torch: the light comes on, the player taps the screen to
 * switch it off and score, and it relights after a random delay. Three CountDownTimers chain the
 * rounds: a one-second start delay, a random relight delay after each scoring tap, and a 400 ms
 * window after each relight in which a missed tap costs a life. Tapping while the torch is dark
 * also costs a life, and at one life left either kind of miss shows a game-over dialog and stores
 * a new high score in shared preferences. Pausing from the menu and onPause both switch the torch
 * off and cancel pending timers, and onPause also releases the camera and finishes the activity.
 */
package apps.svenmobile.off;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * Game state is kept in fields so the anonymous click listeners and timer callbacks can read and
 * change it across rounds.
 */
public class GameActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and released in onPause.
     */
    private Camera camera = null;
    /**
     * True while the torch is lit; a tap scores only when this is true and otherwise costs a life.
     */
    boolean isOn = false;
    /**
     * Keeps a second pause selection from opening another dialog while one is showing.
     */
    boolean isPaused = false;
    int scoreNum = 0;
    /**
     * Starts at 1, so the first miss already takes the game-over branch.
     */
    int livesNum = 1;
    TextView lives;
    /**
     * Fetched once; each switch changes its flash mode and writes it back with setParameters.
     */
    Camera.Parameters params;
    /**
     * Delays the first light by one second; resuming from pause restarts it.
     */
    CountDownTimer countDownTimer;
    int duration;
    /**
     * Random relight delay started after each scoring tap.
     */
    CountDownTimer countDownTimer2;
    /**
     * The 400 ms miss window after each relight; null until the first relight.
     */
    CountDownTimer time;
    SharedPreferences shared;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // The high score lives in this file under "highscore".
        shared = this.getSharedPreferences(
                "off", MODE_PRIVATE);
        editor = shared.edit();

        // If the camera cannot be opened, the activity finishes and returns before params is read.
        try {
            camera = Camera.open();
        }
        catch (Exception e) {
            Toast.makeText(this, "Failed setting up camera, do you have the camera permission enabled?", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

       params = camera.getParameters();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This first light starts no 400 ms window, so the first tap can come at any time.
        countDownTimer = new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                isOn = true;
            }
        }.start();

       Toolbar toolbar = findViewById(R.id.toolbar);
       setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView offTXT = findViewById(R.id.offtxt);

        // One asset font is shared by the title, score and lives views.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"font.ttf");
        offTXT.setTypeface(typeface);

        final TextView score = findViewById(R.id.current_score);
        score.setTypeface(typeface);

        lives = findViewById(R.id.lives);
        lives.setTypeface(typeface);
        lives.setText(String.valueOf(livesNum));

        final RelativeLayout off = findViewById(R.id.turnoff);
        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOn == true) {
                    scoreNum++;
                    score.setText(String.valueOf(scoreNum));
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    camera.stopPreview();
                    isOn = false;
                    // Cancelling the pending miss window keeps a successful tap from still costing
                    // a life when that window would have expired.
                    if(time != null){
                        time.cancel();
                    }
                    // Shorter random delay before the light comes back once the score passes 25
                    int duration;
                    if(scoreNum > 25){
                        // nextInt(900) + 100 gives 100 to 999 ms; a draw of 0 relights after 100
                        // ms.
                        duration = new Random().nextInt(900) + 100;
                    }
                    else{
                        // nextInt(1400) + 100 gives 100 to 1499 ms.
                        duration = new Random().nextInt(1400) + 100;
                    }
                    // The 1000 ms interval exceeds every delay and onTick is empty, so only
                    // onFinish acts.
                    countDownTimer2 = new CountDownTimer(duration, 1000) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                            camera.startPreview();
                            isOn = true;
                            // If no scoring tap cancels this within 400 ms, onFinish takes a life.
                            time = new CountDownTimer(400, 1000) {

                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    if(livesNum == 1) {
                                        final Dialog dialog = new Dialog(GameActivity.this);
                                        dialog.setCancelable(false);
                                        dialog.setContentView(R.layout.gameover_dialog);
                                        dialog.setTitle("game over");
                                        TextView scoreTXT = dialog.findViewById(R.id.score);
                                        scoreTXT.setText(score.getText().toString());
                                        // The displayed score text, parsed as an int, is compared
                                        // with the stored high score (0 when absent); only a
                                        // strictly higher score is written, and apply() saves
                                        // without blocking.
                                        if(Integer.valueOf(score.getText().toString()) > shared.getInt("highscore", 0)){
                                            editor.putInt("highscore", Integer.valueOf(score.getText().toString()));
                                            editor.apply();
                                        }
                                        Button con = dialog.findViewById(R.id.continuebtn);
                                        con.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Starting MainActivity pauses this activity, and
                                                // onPause then releases the camera and finishes it.
                                                Intent intent = new Intent(GameActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                dialog.dismiss();

                                            }
                                        });
                                        Button share = dialog.findViewById(R.id.sharebtn);
                                        share.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                // Opens the store page for this app's own package
                                                // name.
                                                i.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                                                startActivity(i);
                                            }
                                        });
                                        // The torch goes dark and the tap area stops accepting
                                        // clicks before the dialog appears, so no further taps can
                                        // score or cost lives.
                                        countDownTimer2.cancel();
                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                        camera.setParameters(params);
                                        camera.stopPreview();
                                        off.setClickable(false);
                                        dialog.show();
                                        livesNum--;
                                        lives.setText(String.valueOf(livesNum));

                                    }
                                    else{
                                        // The torch stays lit and isOn stays true here, so a later
                                        // tap during this lit phase still scores.
                                        livesNum--;
                                        lives.setText(String.valueOf(livesNum));

                                    }
                                }
                            }.start();


                        }
                    }.start();
                }
                else {
                    // A tap while the torch is dark, whether before the first light or during a
                    // relight delay, is a miss.
                    if (livesNum == 1) {
                        final Dialog dialog = new Dialog(GameActivity.this);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.gameover_dialog);
                        dialog.setTitle("game over");
                        TextView scoreTXT = dialog.findViewById(R.id.score);
                        scoreTXT.setText(score.getText().toString());
                        if(Integer.valueOf(score.getText().toString()) > shared.getInt("highscore", 0)){
                            editor.putInt("highscore", Integer.valueOf(score.getText().toString()));
                            editor.apply();
                        }
                        Button con = dialog.findViewById(R.id.continuebtn);
                        con.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GameActivity.this, MainActivity.class);
                                startActivity(intent);
                                dialog.dismiss();

                            }
                        });
                        Button share = dialog.findViewById(R.id.sharebtn);
                        share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                                startActivity(i);
                            }
                        });
                        // Either relight may be pending: resume restarts the initial one-second
                        // timer even after a scoring tap.
                        if(countDownTimer2 != null)
                            countDownTimer2.cancel();
                        // The start timer is cancelled as well, since a tap before the first light
                        // can end the game.
                        countDownTimer.cancel();
                        // Disabling clicks keeps taps behind the dialog from taking more lives.
                        off.setClickable(false);
                        dialog.show();
                        livesNum--;
                        lives.setText(String.valueOf(livesNum));

                    }
                    else{
                        // Below the last life a dark tap only lowers the count; the pending
                        // relight still happens.
                        livesNum--;
                        lives.setText(String.valueOf(livesNum));

                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for the pause item, which the menu handles here.
        boolean returnVal = true;
        if (item.getItemId() == R.id.action_pause) {
            if(isPaused == false) {
                // Pausing darkens the torch and cancels all three timers, so no pending relight or
                // miss window fires behind the dialog.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                isOn = false;
                // Same rule as in the tap handler: either relight may be pending.
                if(countDownTimer2 != null)
                    countDownTimer2.cancel();
                countDownTimer.cancel();
                if(time != null){
                    time.cancel();
                }
                // Set before the dialog is built so a repeat selection while paused is ignored.
                isPaused = true;
                final Dialog dialog = new Dialog(GameActivity.this);
                // Non-cancelable, so back or an outside touch cannot leave the game paused without
                // the dialog.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.pause_dialog);
                dialog.setTitle("paused");
                Button resume = dialog.findViewById(R.id.resume);
                resume.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resume always goes through the one-second start delay, which opens no
                        // miss window, whatever phase the game was in when paused.
                        countDownTimer.start();
                        dialog.dismiss();
                        isPaused = false;
                    }
                });
                Button menu = dialog.findViewById(R.id.main_menu);
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is not dismissed here; starting MainActivity pauses this
                        // activity, and onPause finishes it.
                        Intent intent = new Intent(GameActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        }
        else{
            // Other items report false so they are not consumed here.
            returnVal = false;
        }
        return returnVal;

    }
       @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the pause item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_game, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen for any reason ends the game; a fresh GameActivity must open the
        // camera again.
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.stopPreview();
        isOn = false;
        camera.release();
        // Cancelling every timer keeps their callbacks from using the camera after release.
        if(countDownTimer2 != null)
            countDownTimer2.cancel();
        countDownTimer.cancel();
        if(time != null){
            time.cancel();
        }
        finish();
    }
}
