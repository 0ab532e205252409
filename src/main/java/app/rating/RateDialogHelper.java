/*
 * Decides whether to ask the player to rate the game, and shows that prompt once per process.
 * updateLaunchState counts launches and records the first-launch time in the "rateappplease"
 * preferences, which sets the eligible flag. isRatePromptReady adds a second gate: enough levels
 * won. tryShowRatePrompt then opens a three-button dialog on the UI thread. The dialog pauses the
 * game through GameController.pauseRequested, and each button undoes that pause. Two of the
 * buttons also set "dontshowagain" so that later launches skip the prompt.
 */
package app.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.oblaro.AesCipher;
import app.oblaro.GameView;
import app.pelrovio.GameController;
import smpxg.pelrovio_free_hd.R;

/**
 * Holds only static state, so its flags last for the life of the process and are shared by every
 * caller.
 */
public class RateDialogHelper {
	
	/**
	 * eligible is computed once by updateLaunchState. initialized makes that computation run only
	 * on the first call.
	 */
	private static boolean eligible=false, initialized=false;
	/**
	 * With these values the prompt needs at least 5 launches, 1 day since the first launch, and 4
	 * levels won.
	 */
	private static int daysBeforePrompt=1, minEvents=4, launchCountThreshold =5;
	/**
	 * Holds four entries in a fixed order: message, rate label, decline label, later label. It
	 * stays null until loadLocalizedTexts runs.
	 */
	public static String localizedTexts[];
	/**
	 * Later calls return at once, so each process adds exactly one to the stored launch count. The
	 * texts are loaded before the preference check, so they are ready even when the player has
	 * opted out.
	 */
	public static void updateLaunchState(){
		if(initialized)return;
		initialized=true;
		loadLocalizedTexts();
		eligible=false;
		try{
			SharedPreferences prefs = (GameController.activity).getSharedPreferences("rateappplease", Context.MODE_PRIVATE);
	        // An earlier rate or decline choice stops the process here. Eligible stays false and
	        // the launch count is not updated.
	        if (prefs.getBoolean("dontshowagain", false)) return;
	        SharedPreferences.Editor editor = prefs.edit();
	        // The stored count starts at 0 when absent, so the first launch writes 1.
	        long launch_count = prefs.getLong("launch_count", 0) + 1;
	        editor.putLong("launch_count", launch_count);
	        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// A stored 0 means no first-launch time yet, so the current time becomes the baseline
			// once and stays fixed from then on.
			if (date_firstLaunch == 0) {
	            date_firstLaunch = AesCipher.currentTimeMillis();
	            editor.putLong("date_firstlaunch", date_firstLaunch);
	        }
			// The updated count and baseline are saved before the eligibility test, so they
			// persist even if the launch is not yet eligible.
			editor.commit();
			// Eligible once enough launches happened and enough days passed since the first one
	        if (launch_count >= launchCountThreshold) {
	            // For 1 day the window is 1*24*60*60*1000 = 86,400,000 ms. On the fifth launch the
	            // flag turns on only if at least that much time has passed since the saved
	            // baseline.
	            if (AesCipher.currentTimeMillis() >= date_firstLaunch + (daysBeforePrompt * 24 * 60 * 60 * 1000)) {
	                eligible = true;
	            }
	        }
		}catch(Exception ex){
			// Any failure is logged and swallowed, and eligible stays false unless it was already
			// set.
			GameController.logError(ex);
		}
	}
	/**
	 * Always uses the shared activity as the context.
	 */
	public static void showRatePrompt(){
		showRateDialog(GameController.activity);
	}
	public static void loadLocalizedTexts(){
		// The first result is cached, so the locale is read only once per process.
		if(localizedTexts!=null) return;
		// Keys are two-letter language codes. Some rate labels contain %s, which receives the app
		// name in the same way as the message.
		Map<String,String[]> t=new HashMap<String,String[]>();
		
		t.put("ro", new String[] {
			"Dacă îți place %s, acordă-i o notă te rog, nu durează mult. Mulțumim pentru susținere!",
			"Acordă notă",
			"Nu, mulțumesc",
			"Adu-mi aminte mai târziu"
		});
		t.put("ca", new String[] {
				"Si li agrada utilitzar %s, li importaria prendre’s un moment per a valorar-lo? No trigarà més d’un minut. Gràcies por la seva col·laboració!",
				"Valorar",
				"No, gràcies",
				"Recordar-m’ho més tard"
		});
		t.put("vi", new String[] {
				"Cảm ơn bạn đã sử dụng ứng dụng %s trong thời gian qua, bạn có thể dành chút thời gian để đánh giá ứng dụng trong GooglePlay không?",
				"Đánh giá",
				"Không, xin cảm ơn",
				"Hãy nhắc nhở tôi sau"
		});
		t.put("tr", new String[] {
				"Eğer %s uygulamasını kullanmaktan keyif alıyorsanız, onu değerlendirmek için zaman ayırabilir misiniz? Desteğiniz için teşekkür ederiz!",
				"Uygulamasını değerlendir",
				"Hayır, teşekkürler",
				"Daha sonra hatırlat"
		});
		t.put("hu", new String[] {
				"Ha tetszik a %s, ne felejtsd el értékelni az Google Play-ban! Csak egy perc az egész. Köszönet a támogatásért!",
				"értékelése",
				"Most inkább nem",
				"Emlékeztess később"
		});
		t.put("th", new String[] {
				"ถ้าคุณกำลังใช้ %s โปรดสละเวลาสักครู่ในการให้อันดับแก่เรา คุณจะเสียเวลาไม่เกินหนึ่งนาที ขอบคุณสำหรับการสนับสนุน!",
				"ให้อันดับ",
				"ไม่ ขอบคุณ",
				"เตือนฉันภายหลัง"
		});
		t.put("id", new String[] {
				"Jika anda menyukai %s, maukah anda memberikan rating kepada aplikasi ini? Rating hanya memakan waktu kurang dari 1 menit. Terimakasih untuk dukungan anda!",
				"Rating",
				"Tidak, terimakasih",
				"Silakan ingatkan saya lagi"
		});
		t.put("de", new String[] {
				"Sie nutzen %s gerne? Dann nehmen Sie sich bitte für eine Bewertung einen Moment Zeit! Es dauert nicht länger als eine Minute. Vielen Dank!",
				"Bewerte",
				"Nein, danke",
				"Später erinnern"
		});
		t.put("zh", new String[] {
				"如果你喜欢使用%s，你介意花一点时间给它评分吗？不会超过一分钟。感谢您的支持！",
				"给%s评分",
				"不，谢谢",
				"稍后提醒我"
		});
		t.put("fi", new String[] {
				"Jos käytät mielelläsi %s, voisitko käyttää hetken ja arvostella sen? Se ei kestä minuuttia kauempaa. Kiitos tuestasi!",
				"Arvioi",
				"Ei kiitos",
				"Muistuta minua myöhemmin"
			});
		t.put("pt", new String[] {
				"Se você gosta de usar o %s, que tal avaliá-lo? Não levará mais de um minuto. Agradecemos o seu apoio!",
				"Avaliar",
				"Não, obrigado",
				"Mais tarde"
			});
		t.put("sv", new String[] {
				"Om du gillar att använda %s, kan du tänka dig att betygsätta det åt oss? Det tar bara en minut. Tack för hjälpen!",
				"Betygsätt",
				"Nej tack",
				"Påminn mig senare"
			});
		t.put("fr", new String[] {
				"Si vous aimez %s, voulez-vous prendre un moment pour l'évaluer ? Cela ne vous prendra pas plus d'une minute. Merci de votre soutien !",
				"Évaluer",
				"Non, merci",
				"Me rappeler plus tard"
			});
		t.put("sk", new String[] {
				"Pokiaľ sa Vám páči aplikácia %s, mohli by ste ju prosím ohodnotiť v Google Play? Zaberie to len chvíľu. Vďaka za Vašu podporu!",
				"Ohodnotiť",
				"Nie, ďakujem",
				"Pripomenúť neskôr"
			});
		t.put("da", new String[] {
				"Hvis du synes om at bruge %s, vil du have noget imod at bruge et kort øjeblik på at bedømme det? Det tager kun et minut. Tak for din støtte!",
				"Bedøm",
				"Nej tak",
				"Påmind mig senere"
			});
		t.put("it", new String[] {
				"Se ti piace %s, perché non dedichi qualche istante a darne una valutazione sull'Google Play? Non richiederà più di un minuto. Grazie per il supporto!",
				"Valuta",
				"No, grazie",
				"Ricordamelo più tardi"
			});
		t.put("ms", new String[] {
				"Jika anda suka %s, bolehkah luangkan sedikit masa untuk beri penarafan? Tak sampai seminit pun. Terima kasih atas sokongan anda!",
				"Tarafkan",
				"Terima kasih saja",
				"Ingatkan saya lain kali"
			});
		t.put("ko", new String[] {
				"%s 사용이 맘에 드셨나요? 잠시만 시간을 내서 평가를 부탁드리겠습니다. 감사합니다!",
				"평가하기",
				"평가하지 않겠습니다",
				"다음에 평가하겠습니다"
			});
		t.put("ar", new String[] {
				"إذا كنت تستمع باستخدام %s، فهل تمانع بأن تأخذ دقيقة من وقتك لتقيمه؟ لن يستغرق الأمر أكثر من دقيقة. شكرا لدعمك!",
				"قيم",
				"لا شكرا",
				"ذكرني لاحقا"
			});
		t.put("he", new String[] {
				"אם נהנת להשתמש ב %s, האם תסכים לדרג אותה? זה לא יקח יותר מדקה. תודה על התמיכה!",
				"דרג את",
				"לא תודה",
				"מאוחר יותר"
			});
		t.put("cs", new String[] {
				"Pokud se Vám aplikace %s líbí, mohli byste ji prosím ohodnotit v Google Play? Zabere to jen chvilku. Díky za Vaši podporu!",
				"Ohodnotit",
				"Ne, díky",
				"Možná později"
			});
		t.put("el", new String[] {
				"Αν σου αρέσει το %s, θα μπορούσες να αφιερώσεις μια στιγμή για να το βαθμολογήσεις Η διαδικασία είναι πολύ σύντομη. Ευχαριστούμε για τη στήριξη!",
				"Βαθμολόγηση",
				"Όχι, ευχαριστώ",
				"Υπενθύμιση αργότερα"
			});
		t.put("nb", new String[] {
				"Hvis du liker å bruke %s, kan du ta deg et øyeblikk for å vurdere den? Det vil ikke ta mer enn ett minutt. Takk for din støtte!",
				"Vurder %s",
				"Nei, takk",
				"Påminn meg senere"
			});
		t.put("pl", new String[] {
				"Jeżeli podoba Ci się korzystanie z %s, może zechciałbyś poświęcić chwilę czasu, aby ocenić aplikację? Nie zajmie Ci to więcej niż minutę. Dziękujemy za pomoc!",
				"Oceń",
				"Nie, dziękuję",
				"Przypomnij później"
			});
		t.put("en", new String[] {
				"If you enjoy using %s, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!",
				"Rate",
				"No, thanks",
				"Remind me later"
			});
		t.put("ru", new String[] {
				"Если Вам нравится %s, пожалуйста, поставьте свою оценку. Это займет у Вас не больше одной минуты.\n Спасибо за поддержку!",
				"Оценить",
				"Нет, спасибо",
				"Напомнить позже"
			});
		t.put("es", new String[] {
				"Si le gusta utilizar %s, ¿le importaría valorarlo? No le llevará más de un minuto. ¡Gracias por su colaboración!",
				"Valorar",
				"No, gracias",
				"Recordar más tarde"
			});
		t.put("ja", new String[] {
				"楽しんでいただけたならば簡単なご意見をお願いします。%sを評価しますか？",
				"%sの評価",
				"いいえ",
				"後で見る"
			});
		t.put("nl", new String[] {
				"Als het gebruik van %s je bevalt, zou je dan een momentje de tijd willen nemen om het te beoordelen? Het duurt nog geen minuut. Bedankt voor je steun!",
				"Beoordelen",
				"Nee, bedankt",
				"Herinner me er later aan"
			});		
		
		// Only the language part of the locale is used, so "de_DE" and "de_AT" both select "de".
		String language=Locale.getDefault().getLanguage().toLowerCase();
		// Any language without an entry falls back to English. For example, "uk" gets the "en"
		// texts.
		if(t.containsKey(language)) localizedTexts=t.get(language);
		else localizedTexts=t.get("en");
	}
	/**
	 * Needs both the launch gate from updateLaunchState and at least 4 levels won. Before
	 * updateLaunchState runs, eligible is false, so this returns false.
	 */
	public static boolean isRatePromptReady(){
		return GameController.dataHolder.countLevelsWon()>=minEvents && eligible;
	}
	/**
	 * Set once the prompt is requested and never reset. A "remind me later" answer therefore takes
	 * effect only on a later process.
	 */
	private static boolean promptShown=false;
	/**
	 * Returns true only on the call that actually requests the dialog. Every other call returns
	 * false.
	 */
	public static boolean tryShowRatePrompt(){
		if(isRatePromptReady() && !promptShown){			
			promptShown=true;
			showRatePrompt();
			return true;
		}
		return false;
	}
	/**
	 * A null context skips the dialog. Otherwise the builder and the UI thread come from
	 * GameController.activity, and the passed context is used only to start the store intent.
	 */
	public static void showRateDialog(final Context context) {
        if (context != null) {
            (GameController.activity).runOnUiThread(new Runnable(){
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(GameController.activity);
                    builder.setIcon(R.drawable.alert_dialog_icon);
                    builder.setTitle("Pelrovio Defense HD Free");
                    // A non-cancelable dialog can only be closed with a button. Each button
                    // resumes rendering and clears pauseRequested, so the game cannot stay paused.
                    builder.setCancelable(false);
                    // The format only substitutes the app name into the %s of the chosen message
                    // and rate label.
                    builder.setMessage(String.format(Locale.ENGLISH,localizedTexts[0],"Pelrovio Defense HD Free"));
                    // Labels without %s, such as "Rate", pass through unchanged because
                    // String.format ignores the extra argument.
                    builder.setPositiveButton(String.format(Locale.ENGLISH,localizedTexts[1],"Pelrovio Defense HD Free"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// Rating sets "dontshowagain", so later launches stop in
                        	// updateLaunchState before counting.
                        	SharedPreferences.Editor editor = (GameController.activity).getSharedPreferences("rateappplease", Context.MODE_PRIVATE).edit();
                        	GameView renderer=GameController.engine;
            		    	// The render thread is resumed only if both the engine and its render
            		    	// thread exist.
            		    	if(renderer!=null && renderer.getRenderThread()!=null) renderer.getRenderThread().resumeRendering();
            		    	GameController.pauseRequested=false;
                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.commit();
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is
                            // not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           		    // Opens the store listing through the market: URI scheme, with a
		           		    // hard-coded package id.
		           		    intent.setData(Uri.parse("market://details?id=smpxg.pelrovio_free_hd_w"));
		           		    context.startActivity(intent);
                        }
                    });
                    // The decline label goes on the neutral button. Its handler records the same
                    // permanent opt-out as rating, without opening the store.
                    builder.setNeutralButton(localizedTexts[2], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = (GameController.activity).getSharedPreferences("rateappplease", Context.MODE_PRIVATE).edit();
                            GameView renderer=GameController.engine;
    		    			if(renderer!=null && renderer.getRenderThread()!=null) renderer.getRenderThread().resumeRendering();
    		    			GameController.pauseRequested=false;
                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.commit();
                            }
                        }
                    });
                    // "Later" only unpauses the game. Nothing is saved, so a later launch can
                    // prompt again once the launch and level counts still qualify.
                    builder.setNegativeButton(localizedTexts[3], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	GameView renderer=GameController.engine;
    		    			if(renderer!=null && renderer.getRenderThread()!=null) renderer.getRenderThread().resumeRendering();
    		    			GameController.pauseRequested=false;
                        }
                    });
                    // The pause flag is set before the dialog appears, and the chosen button
                    // clears it.
                    GameController.pauseRequested=true;
                    builder.show();
                }
            });
        }
    }

}
