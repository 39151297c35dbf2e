/*
 * Runs a full-screen fireworks toy: an inner SurfaceView draws every frame into a fixed 480x800
 * offscreen bitmap on its own thread, then stretches that bitmap onto the display. Touches are
 * scaled back into the same 480x800 space, where they launch bursts or hit the two labels in the
 * bottom strip. onResume and onPause start and stop the render thread, and pause saves the MyApp
 * flags and the sky index to shared preferences, which the panel constructor reads back. When
 * MyApp.proVersion is false, a banner and an interstitial are loaded. The physics tick then counts
 * time and inactivity to decide when to show a "Please Wait" countdown followed by the
 * interstitial.
 */
package com.pritera.fireworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class Fireworks extends Activity {
	MyApp myapp;
	private Panel _panel;
	private AdView ad;
	private InterstitialAd interstitial;
	RelativeLayout rl;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove the title bar from the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen with no title bar gives the panel the whole display, which torec and the
		// touch scale factors assume because they are built from the full display metrics.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// this sets the hardware volume keys to control the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Instantiate our Panel class and add it to the layout.
		_panel = new Panel(this);
		// The panel is added first so the banner, added later, is drawn on top of it.
		rl = new RelativeLayout(this);
		rl.addView(_panel);

		// In the pro version neither ad object is created and both stay null, which is why the
		// lifecycle methods test the same flag.
		if (!MyApp.proVersion) {
			// Create a banner ad. The ad size and ad unit ID must be set before
			// calling loadAd.
			ad = new AdView(this);
			ad.setAdSize(AdSize.SMART_BANNER);
			ad.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			// Set an AdListener for the AdView.
			ad.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Make the AdView visible.
					ad.setVisibility(View.GONE);
					ad.setVisibility(View.VISIBLE);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			ad.loadAd(adRequest);

			rl.addView(ad);

			// interstitial
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			AdRequest adRequest2 = new AdRequest.Builder().build();

			// Each close requests a fresh interstitial, so isLoaded can become true again for the
			// next cycle counted in updatePhysics.
			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();

					interstitial.loadAd(adRequest);

				}

			});
			interstitial.loadAd(adRequest2);

		}

		setContentView(rl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!MyApp.proVersion) {
			if (ad != null) {
				ad.resume();
			}
		}
		// Each resume starts a new render thread; it must be balanced by pause, which stops and
		// joins it.
		_panel.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApp.proVersion) {
			ad.pause();
		}
		// Saves preferences and blocks until the render thread exits, so no frame is drawn after
		// the activity pauses.
		_panel.pause();
	}

	@Override
	public void onDestroy() {
		if (!MyApp.proVersion) {
			if (ad != null) {
				ad.destroy();
			}
		}
		// The sound pool is released here only, when the activity is going away.
		_panel.soundPool.release();
		super.onDestroy();
	}

	class Panel extends SurfaceView implements Runnable,
			SurfaceHolder.Callback {

		public final static String PREFS_NAME = "fireworks";
		SurfaceHolder holder;
		SoundPool soundPool;
		/**
		 * Written by resume and pause on the UI thread and read by the render loop, so it is
		 * volatile to make the stop visible to the loop.
		 */
		volatile boolean running = false;
		private Thread _thread;
		private Paint paint = new Paint();
		private Bitmap sky;
		private Rect fromrec = new Rect();
		private Rect torec = new Rect();
		private Bitmap[] firework = new Bitmap[10];
		/**
		 * Fixed pool of 15 burst slots reused round-robin: nextBit is the slot the next burst
		 * overwrites, even if that slot is still live, so a 16th rapid tap replaces the oldest
		 * burst.
		 */
		private int maxBits = 15;
		private bits[] _bits = new bits[maxBits];
		private int nextBit = 0;
		Random rand = new Random();
		private int[] boom = new int[5];
		/**
		 * Target frame period; at 30 ms per tick the tick counts below mean 1350 ticks ≈ 40.5 s
		 * between ads, 210 ticks ≈ 6.3 s of inactivity, and 120 ticks ≈ 3.6 s of "Please Wait".
		 */
		private int millis_per_tick = 30;
		private int background = 0;
		/**
		 * All game drawing happens at this 480x800 size; the fixed coordinates in onTouchEvent and
		 * draw assume it.
		 */
		private Bitmap frame1 = Bitmap.createBitmap(480, 800,
				Bitmap.Config.RGB_565);
		private Canvas canvas1;
		private String infoMsg = "Tap to see fireworks";
		float scaleX;
		float scaleY;
		private long startTime;
		private int ad_timeSinceLast = 0;
		private int ad_time_between_ads = 30 * 45;
		private int ad_userInactiveShowAd = 7 * 30; // ticks of inactivity
													// before an ad may show.
		private int ad_showPleaseWait;
		private int ad_inactiveTime;
		private long timeTaken;

		public Panel(Context context) {
			super(context);

			fromrec.left = 1;
			fromrec.top = 1;
			fromrec.right = frame1.getWidth();
			fromrec.bottom = frame1.getHeight();

			torec.left = 1;
			torec.top = 1;
			torec.right = getContext().getResources().getDisplayMetrics().widthPixels;
			torec.bottom = getContext().getResources().getDisplayMetrics().heightPixels;

			// Converts screen pixels to frame pixels: on a 1080-pixel-wide display scaleX =
			// 480/1080 ≈ 0.444, so a touch at x=540 maps to x=240.
			scaleX = (float) frame1.getWidth()
					/ (float) getContext().getResources().getDisplayMetrics().widthPixels;
			scaleY = (float) frame1.getHeight()
					/ (float) getResources().getDisplayMetrics().heightPixels;

			// Anything drawn to our canvas will get rendered to
			// the frame1 bitmap,
			canvas1 = new Canvas(frame1);

			paint.setStrokeWidth(3);
			paint.setTextSize(30);
			paint.setColor(Color.DKGRAY);

			// this block of code pre loads the different fireworks bits.
			firework[0] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic1);
			firework[1] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic2);
			firework[2] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic3);
			firework[3] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic4);
			firework[4] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic5);
			firework[5] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic6);
			firework[6] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic7);
			firework[7] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic8);
			firework[8] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic9);
			firework[9] = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic10);

			// keeps the screen on from locking out
			Fireworks.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// loads in the user settings sound on of, auto fireworks on.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Defaults when nothing is saved yet: sound and background on, auto off, sky 0. pause
			// writes the same keys back.
			MyApp.soundOn = settings.getBoolean("sound", true);
			MyApp.backOn = settings.getBoolean("back", true);
			MyApp.autoOn = settings.getBoolean("auto", false);
			background = settings.getInt("sky", 0);

			paint.setColor(Color.WHITE);

			for (int b = 0; b < maxBits; b++) {
				_bits[b] = new bits();
			}

			// Creates the sound lib.
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

			// loads in the fireworks sound.
			boom[0] = soundPool.load(context, R.raw.bang1, 0);
			boom[1] = soundPool.load(context, R.raw.bang2, 0);
			boom[2] = soundPool.load(context, R.raw.bang3, 0);
			boom[3] = soundPool.load(context, R.raw.bang4, 0);
			boom[4] = soundPool.load(context, R.raw.bang5, 0);

			// loads in the back ground
			nextBack();

			paint.setTextAlign(Paint.Align.CENTER);

			holder = getHolder();

			// Create our Thread.
			_thread = new Thread(this);

			setFocusable(true);

		}

		@Override
		public void run() {
			// Main loop.
			while (running) {
				// Without a valid surface the loop goes round again at once, until the surface
				// becomes valid or running turns false.
				if (!_panel.holder.getSurface().isValid()) {
					// continue waiting for a valid surface
					continue;
				}
				Canvas c = null;
				try {
					// Timing starts before lockCanvas, so time spent waiting for the canvas counts
					// toward the 30 ms tick.
					startTime = System.currentTimeMillis();
					// Get exclusive access to the canvas to render.
					c = holder.lockCanvas(null);
					synchronized (holder) {
						// Let the panel update all the bodies.
						_panel.updatePhysics();

						// Do the drawing for each of the sprites.
						_panel.draw(c);
						// Delay the game until 30ms has passed
						timeTaken = System.currentTimeMillis() - startTime;

						// Waits only for the rest of the tick: a 12 ms frame waits 18 ms, and a 35
						// ms frame starts the next one at once. wait releases the panel's monitor,
						// so the synchronized newfirework can still run from a touch during the
						// pause.
						if (timeTaken < millis_per_tick) {
							synchronized (this) {
								wait(millis_per_tick - timeTaken);
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Always be sure to unlock the canvas so the screen will
					// update.
					if (c != null) {
						// Unlocking in finally posts the frame even when updating or drawing
						// threw.
						holder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/**
		 * A finished Thread cannot be restarted, so a new one is made on every resume; it replaces
		 * the one built in the constructor.
		 */
		public void resume() {
			running = true;
			// Create our own thread.
			_thread = new Thread(this);

			// Start running our thread.
			_thread.start();

		}

		public void pause() {
			// save state in onPause() that will be retrieved in onCreate()
			try {

				// save sound and music on off status
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("sound", MyApp.soundOn);
				editor.putBoolean("auto", MyApp.autoOn);
				editor.putBoolean("back", MyApp.backOn);
				editor.putInt("sky", background);
				editor.commit();

			} catch (Exception e) {
				// quietly handle any issues we should have on close, we're
				// closing anyway.
			}

			// Clearing running ends the loop after its current frame, and join then waits for that
			// to happen.
			running = false;

			// Retries join until it returns normally, so an interrupt on the UI thread cannot
			// leave the render thread running.
			while (true) {
				try {
					_thread.join();
					break;
				} catch (InterruptedException e) {

				}
			}
		}

		/**
		 * The render loop checks surface validity itself rather than reacting to these callbacks.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}

		/**
		 * Fills the slot at nextBit with a zero-size burst at (x, y) that updatePhysics grows. It
		 * plays one of five sounds when sound is on and picks one of ten pictures. It is
		 * synchronized because touches on the UI thread and auto mode on the render thread both
		 * call it.
		 */
		public synchronized void newfirework(int x, int y) {
			int sound = rand.nextInt(5);
			int pic;

			if (MyApp.soundOn) {
				soundPool.play(boom[sound], 1, 1, 0, 0, 1);
			}

			pic = rand.nextInt(10);
			_bits[nextBit].pic = pic;
			_bits[nextBit].sourceRec.right = firework[pic].getWidth();
			_bits[nextBit].sourceRec.bottom = firework[pic].getHeight();
			_bits[nextBit].destRec.left = x;
			_bits[nextBit].destRec.right = x;
			_bits[nextBit].destRec.top = y;
			_bits[nextBit].destRec.bottom = y;
			_bits[nextBit].speed = 1;
			_bits[nextBit].fade = 200;
			// Each burst fades by a random 8 to 17 alpha per tick once fading begins.
			_bits[nextBit].fading = rand.nextInt(10) + 8;
			_bits[nextBit].live = true;
			if (nextBit < maxBits - 1) {
				nextBit++;
			} else {
				nextBit = 0;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {

			}

			// During the ad countdown every touch is swallowed without resetting inactivity.
			if (ad_showPleaseWait > 0) {
				return true;
			}
			ad_inactiveTime = 0;

			int x = (int) (event.getX() * scaleX);
			int y = (int) (event.getY() * scaleY);

			// see if the user has touched the screen
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// In frame space, y above 725 is the bottom strip where draw writes the labels at
				// y=792. The right half (x>240) opens settings, and the left half steps the
				// background.
				if (y > 725) {
					if (x > 240) {
						Intent i = new Intent(getApplicationContext(),
								settings.class);
						startActivity(i);
					} else {
						// Cycles through indices 0 to 28: from 28 the next tap goes back to 0,
						// loading back0.
						if (background < 28) {
							background++;
						} else {
							background = 0;
						}
						nextBack();
						// Picking a background also turns background drawing back on.
						if (MyApp.backOn == false) {
							MyApp.backOn = true;
						}

					}

				} else {
					newfirework(x, y);
				}
			}

			return true;
		}

		public void updatePhysics() {

			if (ad_showPleaseWait > 0) {
				ad_showPleaseWait--;
				// When the countdown ends, the interstitial is shown and both counters restart
				// from zero.
				if (ad_showPleaseWait == 0) {
					showInterstitial();
					ad_timeSinceLast = 0;
					ad_inactiveTime = 0;
				}
			} else {
				ad_timeSinceLast++;
				ad_inactiveTime++;
				// An ad is only tried after more than 1350 ticks since the last one and more than
				// 210 ticks without a touch. Resetting inactivity means that, if no interstitial
				// is ready, the next try comes 210 ticks later rather than every tick.
				if (ad_timeSinceLast > ad_time_between_ads
						&& ad_inactiveTime > ad_userInactiveShowAd) {
					ad_inactiveTime = 0;

					// isLoaded is checked on the UI thread, and only a ready interstitial starts
					// the 120-tick countdown.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (interstitial != null && interstitial.isLoaded()) {
								ad_showPleaseWait = 4 * 30;
							}
						}
					});

				}

			}

			if (MyApp.autoOn) {

				// nextInt(10) > 8 holds only for 9, so a burst appears on about one tick in ten,
				// at x 50 to 479 and y 150 to 549.
				if (rand.nextInt(10) > 8 && ad_showPleaseWait == 0) {
					newfirework(rand.nextInt(430) + 50,
							rand.nextInt(400) + 150);
				}
			}

			// Each tick a burst widens by speed on every side and speed grows by one. Once speed
			// passes 15 (tick 15), fade drops by fading each tick. With fading 10, alpha falls
			// from 200 below zero at tick 35, and the slot goes dead.
			for (int i = 0; i < maxBits; i++) {
				if (_bits[i].live) {
					_bits[i].destRec.left -= _bits[i].speed;
					_bits[i].destRec.right += _bits[i].speed;
					_bits[i].destRec.top -= _bits[i].speed;
					_bits[i].destRec.bottom += _bits[i].speed;
					_bits[i].speed++;
					if (_bits[i].speed > 15) {
						_bits[i].fade = _bits[i].fade - _bits[i].fading;
					}
					if (_bits[i].fade < 0) {
						_bits[i].live = false;
					}
				}
			}

		}

		@Override
		public void draw(Canvas canvas) {

			if (MyApp.backOn) {
				// Painting the sky or black over the whole frame erases the previous frame.
				canvas1.drawBitmap(sky, 0, 0, null);
			} else {
				canvas1.drawColor(Color.BLACK);
			}

			if (ad_showPleaseWait > 0) {
				paint.setTextSize(70);
				paint.setColor(Color.WHITE);
				// Centered at x=240 because the paint's text alignment is CENTER.
				canvas1.drawText("Please Wait", 240, 300, paint);
				paint.setTextSize(30);
			}

			for (int i = 0; i < maxBits; i++) {
				if (_bits[i].live) {
					paint.setAlpha(_bits[i].fade);
					canvas1.drawBitmap(firework[_bits[i].pic],
							_bits[i].sourceRec, _bits[i].destRec, paint);
				}
			}
			// draw the menu settings button
			paint.setColor(Color.DKGRAY);
			// Alpha is set after the colour because setColor replaces the alpha too.
			paint.setAlpha(100);
			canvas1.drawText("Settings", 360, 792, paint);
			canvas1.drawText("Background", 120, 792, paint);

			// Scales the whole 480x800 frame onto the display through fromrec and torec.
			canvas.drawBitmap(frame1, fromrec, torec, null);

		}

		/**
		 * Loads the resource named back plus the current index and then requests a collection so
		 * the replaced sky bitmap can be freed.
		 */
		public void nextBack() {
			sky = BitmapFactory.decodeResource(getResources(), getResources()
					.getIdentifier("drawable/back" + background, null,
							getContext().getPackageName()));

			System.gc();
		}

		/**
		 * One burst slot in the pool; it is only drawn and advanced while live is true.
		 */
		class bits {
			int x;
			int y;
			int pic;
			int speed;
			int fade;
			int fading;
			Rect sourceRec = new Rect();
			Rect destRec = new Rect();
			boolean live = false;

			public bits() {
				// newfirework sets right and bottom to the chosen picture's size.
				sourceRec.left = 1;
				sourceRec.top = 1;
			}
		}
	}

	  /**
	   * Called from the render thread through updatePhysics, so the show is posted to the UI
	   * thread.
	   */
	  private void showInterstitial() 
	  {
		  runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		          if (interstitial.isLoaded()) 
		          {
		              interstitial.show();
		          }
		      }
		  });
		 
	  }
	  
	  @Override
	  public void onBackPressed() 
	  {
		  super.onBackPressed();
	  }

}
