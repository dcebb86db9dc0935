package qualatix.com.quiz360.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;

import app.game.PreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.fragments.MillionaireActivityFragment;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.utils.Utils;

/**
 * Hosts MillionaireActivityFragment for a challenge of game type 1. ChallengeExplainDialog starts it
 * like ChallengeGamePlay, with the extras challengeID, mainColor, secondaryColor, category and
 * challengeName. Every outcome of the fragment opens GameOverActivity with gameType 1 and a
 * millionaireStatus of 3 for all fifteen steps won, 2 for points kept and 1 for a loss. The
 * background music follows the same "key_background_music" preference as FourGameActivity.
 */
public class MillionaireActivity extends AppCompatActivity implements MillionaireActivityFragment.GameListener {

    PreferenceHelper preferences;
    int challengeId;
    boolean musicOn;
    MediaPlayer musicPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferenceHelper(this);
        Utils.applyLanguage(this, preferences);
        setContentView(R.layout.activity_millionaire);
        getSupportActionBar().hide();

        challengeId = getIntent().getIntExtra("challengeID", -1);
        musicOn = preferences.getBoolean("key_background_music", true);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(getIntent().getStringExtra("mainColor")));

        // After recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.millionaireFragmentContainer, MillionaireActivityFragment.newInstance(challengeId, 1, musicOn))
                    .commit();
        }
    }

    @Override
    public void onPointsWon(int points) {
        showGameOver(true, 2, points);
    }

    @Override
    public void onGameLost() {
        showGameOver(false, 1, 0);
    }

    /**
     * All fifteen steps were answered, so the challenge's full points are won.
     */
    @Override
    public void onGameWon() {
        int points = 0;
        for (ChallengeData challenge : ApplicationData.challengeList) {
            if (challenge.getId() == challengeId) {
                points = challenge.getPoints();
            }
        }
        showGameOver(true, 3, points);
    }

    /**
     * The fragment has already switched its music button; the choice is stored like in
     * FourGameActivity.
     */
    @Override
    public void onMusicToggled() {
        musicOn = !musicOn;
        preferences.putBoolean("key_background_music", musicOn);
        if (musicOn) {
            playMusic();
        } else if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    private void showGameOver(boolean isSuccess, int millionaireStatus, int points) {
        stopMusic();
        Intent intent = new Intent(this, GameOverActivity.class);
        intent.putExtra("gameType", 1);
        intent.putExtra("isSuccess", isSuccess);
        intent.putExtra("challengeID", challengeId);
        intent.putExtra("noq", 15);
        intent.putExtra("millionaireStatus", millionaireStatus);
        intent.putExtra("millionairePoints", points);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_up, R.anim.stay);
        finish();
    }

    private void playMusic() {
        // Music plays only in normal ringer mode, as in FourGameActivity.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (musicPlayer == null) {
                musicPlayer = MediaPlayer.create(this, R.raw.quiz_theme);
            }
            if (musicPlayer != null) {
                musicPlayer.setLooping(true);
                musicPlayer.seekTo(0);
                musicPlayer.start();
            }
        }
    }

    private void stopMusic() {
        if (musicPlayer != null) {
            if (musicPlayer.isPlaying()) {
                musicPlayer.stop();
            }
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        if (musicOn) {
            playMusic();
        }
    }

    /**
     * Saves the challenge statuses the fragment set, like the other challenge screens.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopMusic();
        preferences.putString("key_daily_chalenges", new Gson().toJson(ApplicationData.challengeList));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
