/*
 * Runs a timed estimation game: a random question from a resource array is shown on the main
 * button, and the player builds a numeric guess with a seek bar, four step buttons and a
 * multiplier radio group. The guess is kept as propositionshort times multiplicator, and every
 * control recomputes proposition from those two and writes it to the field. Presses alternate
 * between scoring the field against the stored answer and showing the next question, driven by the
 * shared perdu and affiche flags. A background thread reads the same flags and firsttime to draw
 * the progress bar and force a score when duree runs out, posting all view work through handler.
 */
package com.briretra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class combien extends Activity { 
	/**
	 * Value that gets scored; the controls set it to propositionshort times multiplicator, but
	 * click overwrites it with the number parsed from the field.
	 */
	private long proposition;
	/**
	 * Step count set by the seek bar and step buttons; the seek bar and minus buttons keep it at
	 * least 1, while the plus buttons have no upper bound.
	 */
	private long propositionshort;
	/**
	 * Scale chosen by the radio group: 1, 10, 1000 or 1000000.
	 */
	private long multiplicator;
	private String questionS;
	/**
	 * Correct answer for the current question, from the int array at the question's index.
	 */
	private long reponseS;
	String question;
	String réponse;
	private EditText editTextprop;
	private Button button;
	Button buttonplusdix;
	Button buttonplusun;
	Button buttonmoinsdix;
	Button buttonmoinsun;
	SeekBar seekBar;
	ProgressBar progress;
	MediaPlayer mp;
	Handler handler = new Handler();
	String s;
	String qualitglobstring = new DecimalFormat("0.00").format(0);
	/**
	 * Pattern has only optional digits and no grouping, so a long prints as plain digits, e.g.
	 * 1000000 as "1000000".
	 */
	NumberFormat formatter = new DecimalFormat("########################");
	double qualite;
	/**
	 * Sum of all round scores; divided by comptbutton to get qualiteglob.
	 */
	double qualitetot = 0;
	double qualiteglob = 0;
	Calendar now = new GregorianCalendar(); 
	/**
	 * Number of scored rounds, timeouts included; the divisor for the average.
	 */
	long comptbutton = 0;
	/**
	 * Start time of the current round in ms; reset by each press and by the thread on timeout.
	 */
	long firsttime = 0;
	long actualtime = 0;
	/**
	 * Round length in ms, switched between 10000 and 20000 from the menu.
	 */
	long duree = 10000;
	/**
	 * True between rounds and before the first question, so the thread draws nothing and forces no
	 * timeout; volatile because the thread polls it.
	 */
	volatile boolean perdu=true;
	/**
	 * Cleared by the press that scores, so that same press does not also show the next question.
	 */
	boolean affiche=true;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		editTextprop = (EditText) findViewById(R.id.EditTextpropose);
		propositionshort = 1;
		proposition = 1;
		multiplicator = 1;
		comptbutton = 0;
		qualitetot = 0;
		mp = MediaPlayer.create(this, R.raw.boing);
		// Makes the volume keys adjust the stream the sound effect plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC) ;
		
		button =(Button)findViewById(R.id.ButtonEnvoyer);
		button.setText(R.string.entreeInfo);
		buttonplusdix =(Button)findViewById(R.id.plusdix);
		buttonplusun =(Button)findViewById(R.id.plusun);
		buttonmoinsdix=(Button)findViewById(R.id.moinsdix);
		buttonmoinsun=(Button)findViewById(R.id.moinsun);
		progress=(ProgressBar)findViewById(R.id.progressbar);
		seekBar =(SeekBar)findViewById(R.id.seekbar);
		editTextprop.setText("0");
		// The thread runs until onDestroy, but it posts nothing while perdu is true.
		t.start();
		editTextprop.setText("1");
		
		propositionshort = 1;
		 seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			 
			 public void onStopTrackingTouch(SeekBar seekBar) {
			 }
			 public void onStartTrackingTouch(SeekBar seekBar) {
			 }
			 // Progress 0 maps to 1, so the bar never gives a zero guess; e.g. progress 42 with
			 // multiplicator 1000 shows 42000.
			 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				 propositionshort = progress;
				 if(progress == 0)propositionshort = 1;
				 proposition = (propositionshort)*multiplicator;
				 s=formatter.format(proposition);
					editTextprop.setText(s);
			 }
			  });
		 
		RadioButton rb1 = (RadioButton)findViewById(R.id.option1);
		RadioButton rb2 = (RadioButton)findViewById(R.id.option10);
		RadioButton rb3 = (RadioButton)findViewById(R.id.option1000);
		RadioButton rb4 = (RadioButton)findViewById(R.id.option1000000);
		
		rb1.setOnClickListener(radio_listener);
		rb2.setOnClickListener(radio_listener);
		rb3.setOnClickListener(radio_listener);
		rb4.setOnClickListener(radio_listener);
	
	buttonplusdix.setOnClickListener(new OnClickListener() {  
    @Override  
    public void onClick(View v) {  
        handler.post(addnbp10); 
         }  
	});
	
	buttonplusun.setOnClickListener(new OnClickListener() {  
    @Override  
    public void onClick(View v) {  
        handler.post(addnbp1); 
         }  
	});
	
	buttonmoinsdix.setOnClickListener(new OnClickListener() {  
    @Override  
    public void onClick(View v) {  
        handler.post(addnbm10); 
         }  
	});
	
	buttonmoinsun.setOnClickListener(new OnClickListener() {  
    @Override  
    public void onClick(View v) {  
        handler.post(addnbm1); 
         }  
	});
		
		button.setOnClickListener(new OnClickListener() {  
	   @Override  
	   public void onClick(View v) {  
	       // click is posted first so the field is read and scored before the vibration and sound
	       // run; every press vibrates and plays, whether it scores or asks.
	       handler.post(click); 
	       handler.post(clickMedia); 
	        }  
		});
	} 

		final Runnable clickMedia = new Runnable() {  
			 public void run() {
			 Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		      v.vibrate(500); 
		      mp.start();
		      }
			};
		 
		/**
		 * The step runnables do not move the seek bar, so the bar and propositionshort can differ
		 * until the bar is dragged again and overwrites propositionshort.
		 */
		final Runnable addnbp10 = new Runnable() {  
			 public void run() {
				 propositionshort = propositionshort + 10;
				 proposition = (propositionshort)*multiplicator;
				 s=formatter.format(proposition);
					editTextprop.setText(s);
			 	}
		};
		
		final Runnable addnbp1 = new Runnable() {  
			 public void run() {
				 propositionshort = propositionshort + 1;
				 proposition = (propositionshort)*multiplicator;
				 s=formatter.format(proposition);
					editTextprop.setText(s);
			 	}
		};
		final Runnable addnbm10 = new Runnable() {  
			 public void run() {
				 propositionshort = propositionshort - 10;
				 // Clamped to 1; e.g. 5 minus 10 gives -5, which becomes 1.
				 if(propositionshort < 1)propositionshort = 1;
				 proposition = (propositionshort)*multiplicator;
				 s=formatter.format(proposition);
					editTextprop.setText(s);
				}
		};
		final Runnable addnbm1 = new Runnable() {  
			 public void run() {
				 propositionshort = propositionshort - 1;
				 if(propositionshort < 1)propositionshort = 1;
				 proposition = (propositionshort)*multiplicator;
				 s=formatter.format(proposition);
					editTextprop.setText(s);
			 }
		};
		 
		final Runnable click = new Runnable() {  
			public void run() {
			 	GregorianCalendar now = new GregorianCalendar();
				// Both times are reset so a press restarts the round clock and the progress bar
				// starts again from 0.
				firsttime = now.getTimeInMillis();
				actualtime = now.getTimeInMillis();
				if(perdu!=true){
					String propositiontemp = editTextprop.getText().toString();
					long protemp = 0;
					// An empty field scores as a guess of 0; a number too long for a long is capped below.
					try {
						protemp = Long.parseLong(propositiontemp);
					} catch (NumberFormatException e) {
						if (propositiontemp.matches("[0-9]+")) protemp = Long.MAX_VALUE;
					}
					// Caps the guess at one billion; e.g. a field of 5000000000 is scored as
					// 1000000000.
					if (protemp > 1000000000) protemp = 1000000000;
					proposition = protemp;
					calculqualite();
					// perdu stops the thread's timer, and clearing affiche makes the next block
					// skip, so this press only shows the score.
					perdu = true;
					affiche = false;
				}
				if (perdu==true){
					if(affiche==true){
						affichequestion();
						TextView TextViewResult=(TextView) findViewById(R.id.TextResult);
						TextViewResult.setText(" ");
						TextView TextViewResult2=(TextView) findViewById(R.id.TextResult2);
						TextViewResult2.setText("  ");
						
						// Starts the round: the thread now draws progress and times out after
						// duree.
						perdu = false;
					}
					// Re-armed so the following press shows a new question.
					affiche=true;
				}
			}
		};

		View.OnClickListener radio_listener = new View.OnClickListener() {
			
			@Override
		    public void onClick(View v) {
				
		        // Ids are checked one by one; a view with none of these ids leaves multiplicator
		        // unchanged but still recomputes the field.
		        if (v.getId() == R.id.option1) {
					 multiplicator = 1;
					 
				}
		        if ( v.getId() == R.id.option10) {
		        	 multiplicator = 10;
		        	
				}
		        if ( v.getId() == R.id.option1000) {
		        	 multiplicator = 1000;
		        	
				}
		        if ( v.getId() == R.id.option1000000) {
		        	 multiplicator = 1000000;
		        	
				}
		        
		        // E.g. propositionshort 7 with option1000 gives 7000.
		        proposition = (propositionshort)*multiplicator;
		        s=formatter.format(proposition);
				editTextprop.setText(s);
				
		    } 
		};
		
		public void affichequestion(){
			
			CharSequence[] tabtheme = getResources().getTextArray(R.array.question);
			int[] tabreponse = getResources().getIntArray(R.array.reponse);
			int tailletheme =  tabtheme.length;
			// Math.random is below 1, so the index runs from 0 to length minus 1; the answer array
			// must be at least as long as the question array.
			int numtheme = (int)(Math.random()*tailletheme);
			questionS = (String) tabtheme[numtheme];
			reponseS = (tabreponse[numtheme]);
            
			 button.setText(questionS);
			 
			 // If the bar moves, its listener recomputes with the old multiplicator, but the next
			 // lines reset it to 1 and overwrite the field with "1", so each question starts at a
			 // guess of 1.
			 seekBar.setProgress(1);
			 multiplicator = 1;
			 propositionshort = 1;
			 editTextprop.setText("1");
			 
			 RadioButton rbchange = (RadioButton)findViewById(R.id.option1);
			 rbchange.setChecked(true); 
			
		}
		
		public void lancepopup(){
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.Regles);
			adb.setPositiveButton("Ok", null);
			
			adb.setMessage(getString(R.string.ReglesUn)+"\n"+
			getString(R.string.ReglesDeux)+"\n"+
			getString(R.string.ReglesTrois)+"\n"+
			getString(R.string.ReglesQuatre)+"\n"+
			getString(R.string.ReglesCinq));

			adb.show();
		}
		
		public void calculqualite(){
			
			qualite = 0;
			double rep = reponseS;
			double propositiond = proposition;
			// Score is the smaller value over the larger times 100; e.g. answer 200 with guess 50
			// gives 25, with guess 400 gives 50, and equal values, zeros included, give 100.
			if (propositiond > rep && propositiond!=0) qualite = (rep/propositiond)*100;
			if (rep > propositiond && rep!=0) qualite = (propositiond/rep)*100;
			if (rep==propositiond ) qualite = 100;
			comptbutton=comptbutton+1;

			qualitetot = qualitetot+qualite;
			
			
		    DecimalFormat df = new DecimalFormat("0.00"); 
		    String aff = df.format(qualite); 
		    s=formatter.format(reponseS);
		    TextView TextViewResult=(TextView) findViewById(R.id.TextResult);
		    TextViewResult.setText(getString(R.string.reponsestring)+" "+s);
		    TextView TextViewResult2=(TextView) findViewById(R.id.TextResult2);
		    TextViewResult2.setText(" Score : "+aff+" %");
		    // comptbutton is at least 1 here because it was just incremented, so the division is
		    // defined.
		    qualiteglob = (qualitetot/comptbutton);
		    qualitglobstring=df.format(qualiteglob);
			
		}
		
		
		/**
		 * Polls every 100 ms, until onDestroy interrupts it, and posts its work to handler, so the
		 * view updates run on the UI thread. Once a round has run longer than duree, it posts click,
		 * which scores whatever value is in the field as if the button had been pressed, and
		 * afficheResults, the perdu toast, once: it restarts the countdown so as not to post them
		 * again before click has run.
		 */
		Thread t = new Thread( new Runnable(){
	public void run() {
			while(true){
				// delai du thread
				try {
					Thread.sleep(100);
					} catch (InterruptedException e) {
					return;
				}
				GregorianCalendar now = new GregorianCalendar();
				actualtime = now.getTimeInMillis();
				// The progress bar is refreshed every tick, about ten times a second, while a
				// round runs.
				if(perdu==false) handler.post(progbar);
				if(actualtime-firsttime>duree && perdu==false) { firsttime = actualtime; handler.post(click); handler.post(afficheResults); }
				
			}
		}
});

		/** Ends the polling thread and frees the player with the activity, e.g. on quit or rotation. */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Interrupting wakes the sleep, and the thread returns; the player is released after,
			// so the sound cannot be played again.
			t.interrupt();
			mp.release();
		}

		final Runnable afficheResults = new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(),getString(R.string.perdu) , Toast.LENGTH_SHORT).show();
			}
		};
		

		final Runnable progbar = new Runnable() {
			public void run() {
				double timertemp = actualtime-firsttime;
				// E.g. 4000 ms into a 10000 ms round gives 40.
				double progb = (timertemp/duree)*100;
				progress.setProgress((int)progb);
			}
		};

		public boolean onCreateOptionsMenu(Menu menu) 
		{
		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
		}
		public boolean onOptionsItemSelected(MenuItem item) 
		{
		switch (item.getItemId())
		{
		// Consumed with no action.
		case R.id.option:
		return true;
		case R.id.Regles:
			lancepopup();
			return true;
		case R.id.about:
			Toast.makeText(this, "Par Alex Martin", Toast.LENGTH_SHORT).show();
			return true;
		case R.id.cinqs:
			// cinqs sets a 10-second round and huits a 20-second round; the change applies to the
			// running round at once.
			duree = 10000;
			Toast.makeText(this, R.string.timerdix, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.huits:
			duree = 20000;
			Toast.makeText(this, R.string.timervingt, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.global:
			// Shows the running average score and the number of scored rounds.
			Toast.makeText(this,getString(R.string.resglob)+qualitglobstring+" % "+getString(R.string.encoup)+" "+comptbutton+getString(R.string.coups), Toast.LENGTH_SHORT).show();
			return true;
		case R.id.quitter:
		// Finishing leads to onDestroy, which stops the polling thread.
		finish();
		return true;
		default:
		return false;
		}

		}
}
