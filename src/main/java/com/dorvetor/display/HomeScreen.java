/*
 * Runs a full-screen queue display. At start it reads the locale and sub-point id from the
 * launching intent, sizes views for tablet or phone, and loads the point's name, address, website
 * and logo over Volley. It also compares the installed version with the server's and loads the
 * current queue entry through the Retrofit AntreanAPI. Later refreshes arrive as "cekcek"
 * broadcasts, which call getData(false): that path updates the counter and number and, when every
 * sub-point is shown, reads them aloud through TextToSpeech. Fields set in init, such as
 * selectedLocale, entryNumber and goToCounter, are read later by the asynchronous callbacks, and
 * onDestroy releases the speech engine and the topic built in getPoint.
 */
package com.dorvetor.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.dorvetor.display.Models.AntreanModel;
import com.dorvetor.display.Networking.Interfaces.AntreanAPI;
import com.dorvetor.display.Networking.NetworkUtils;
import com.dorvetor.display.Utils.Globals;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.dorvetor.display.Networking.NetworkUtils.HTTP_NOT_FOUND;
import static com.dorvetor.display.Utils.Globals.APIURL;
import static com.dorvetor.display.Utils.Globals.IDPOINT;
import static com.dorvetor.display.Utils.Globals.SPEECH_SPEED;

public class HomeScreen extends AppCompatActivity {
    String TAG=HomeScreen.class.getSimpleName();
    /**
     * Suffix appended to the point's idpoint in getPoint to build FBTopic.
     */
    String extraTopic="";
    private TextToSpeech tts;
    TextView tvPointName, tvPointAddress, tvPointWeb, textKonter, textNomor, txtVersi, tKonter, tNomer;
    ImageView ivLogo, ivLogoDorvetor;
    /**
     * Localized announcement fragments with their separators, built once in init and joined into
     * the spoken text in getData.
     */
    String entryNumber;
    String goToCounter;
    String namaKonter;
    String noAntrean;
    String pointName;
    /**
     * Installed version name, set by getVersionInfo and compared with each server "tampilan" value
     * in getVer.
     */
    String versionName = "";
    String updateUrl = "http://play.google.com/store/apps/details?id=com.dorvetor.display";
    /**
     * Zero means all sub-points: the initial query is not filtered, and every refresh is shown and
     * spoken. A nonzero id filters the initial query, and refreshes are shown only when their
     * sub-point matches, without speech.
     */
    int idSubpoint = 0;
    /**
     * Stays null until getPoint's response has parsed as far as the logo.
     */
    String FBTopic;
    Locale selectedLocale;
    int type;
    boolean isTablet;
    AntreanAPI antreanAPI;
    private RequestQueue rq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialized here before anything in this activity reaches for it through
        // Globals.
        FirebaseApp.initializeApp(HomeScreen.this);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_home_screen);
        // Runs after setContentView because init looks up views in this layout.
        init();
    }

    private void init(){
        antreanAPI = NetworkUtils.getNetworkInstance().create(AntreanAPI.class);
        // With no extras, the alert is shown but setup continues with idSubpoint 0 and a null
        // selectedLocale. Bundle.getInt also returns 0 for any missing key.
        Bundle bundle = getIntent().getExtras();
        if(bundle !=null){
            type =bundle.getInt("type");
            selectedLocale = (Locale) bundle.get("locale");
            idSubpoint = bundle.getInt("display");
        }else{
            Globals.showAlert(this, getResources().getString(R.string.error), getResources().getString(R.string.an_error_occurred));
        }

        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE count as tablets. Undefined sizes fall to the default and get phone
        // sizing.
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                isTablet=true;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                isTablet=false;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                isTablet=false;
                break;
            default:
                isTablet=false;
        }
        // The queue must exist before getVer and getPoint add their requests to it.
        rq = Volley.newRequestQueue(getApplicationContext());

        // Runs before getVer so that versionName is filled before the version response is compared
        // with it.
        getVersionInfo();
        getVer();

        ivLogo = findViewById(R.id.ivLogoHomeScreen);
        tvPointName = findViewById(R.id.tvPointNameHomeScreen);
        tvPointAddress = findViewById(R.id.tvPointAddressHomeScreen);
        tvPointWeb=findViewById(R.id.tvPointAddressWeb);
        ivLogoDorvetor = findViewById(R.id.ivLogoDorvetor);
        txtVersi = findViewById(R.id.txtVersi);
        textNomor = findViewById(R.id.txtNomor);
        textKonter = findViewById(R.id.txtKonter);
        tKonter=findViewById(R.id.nkonter);
        tNomer=findViewById(R.id.nkonter2);
        TextView tvTodayDate = findViewById(R.id.tvTodayDate);
        TextClock tvTodayTimer = findViewById(R.id.tvTodayHomeScreen);
        // The date uses the device's default locale, while the clock is pinned to the GMT+8 time
        // zone.
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        tvTodayTimer.setTimeZone("GMT+8");
        tvTodayDate.setText("Today " + dateFormat.format(timestamp) + " | ");
        // If entry_number resolves to "X" and please_go_to to "Y", entryNumber becomes "X, " and
        // goToCounter ", Y, ".
        entryNumber=Globals.getLocalizedResources(this,selectedLocale).getString(R.string.entry_number)+", ";
        goToCounter=", "+Globals.getLocalizedResources(this,selectedLocale).getString(R.string.please_go_to)+", ";
        if(isTablet){
            // Layout-param widths are in pixels, and logos get 100 on both branches; only the sp
            // text sizes differ, for example 40 versus 24 for the point name.
            ivLogo.getLayoutParams().width =100;
            ivLogoDorvetor.getLayoutParams().width =100;
            tvPointName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            tvPointAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tvTodayDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tvTodayTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            txtVersi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tKonter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            tNomer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        }else{
            ivLogo.getLayoutParams().width =100;
            ivLogoDorvetor.getLayoutParams().width =100;
            tvPointName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tvPointAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvTodayDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvTodayTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            txtVersi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tKonter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tNomer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
            registerReceiver(mMessageReceiver, new IntentFilter());
        // Creates the engine with an empty announcement, which initializeTTS treats as nothing to
        // speak.
        initializeTTS("");
        // Both loads are asynchronous and independent, so their responses can fill the screen in
        // either order.
        getPoint();
        getData(true);
        }

    private void getPoint() {
        // POSTs action "menutama2" with the point id. It expects a JSON array whose element 0
        // holds the point's text fields and whose element 1 holds the logo URL. A missing key
        // throws JSONException, which shows a toast; views set before that key keep their new
        // text, and FBTopic stays unset.
        StringRequest myReq = new StringRequest(Request.Method.POST, APIURL,
                response -> {
                    JSONArray jsonArray ;
                    try{
                        jsonArray = new JSONArray(response);
                        JSONObject jObjPoint = jsonArray.getJSONObject(0);
                        tvPointName.setText(jObjPoint.getString("namapoint"));
                        pointName = jObjPoint.getString("namapoint");
                        // For example, alamatpoint "A" and telponpoint "1" produce "A Telp.1".
                        String address=jObjPoint.getString("alamatpoint")+ " Telp."+jObjPoint.getString("telponpoint");
                        tvPointAddress.setText(address);
                        tvPointWeb.setText(jObjPoint.getString("webpoint"));
                        JSONObject jObjIMG=jsonArray.getJSONObject(1);
                        Picasso.with(HomeScreen.this).load(jObjIMG.getString("logo")).into(ivLogo);
                        System.out.println("REEESS "+response);
                        // The topic is built only after the logo request is started, so it depends
                        // on element 1 parsing too.
                        FBTopic=jObjPoint.getString("idpoint")+extraTopic;
                        Globals.subscribeToTopicFirebase(FBTopic);
                    } catch (JSONException e){
                        Toast.makeText(this, getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                    // error
                    Toast.makeText(HomeScreen.this, "Koneksi Gagal", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "menutama2");
                params.put("idpoint", IDPOINT);
                return params;
            }
        };
        // Volley delivers both listeners on the main thread, which is why they can touch views
        // directly.
        rq.add(myReq);
    }

    private void getVersionInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Looks up its own reference because init assigns the txtVersi field only after this
        // method has run.
        TextView txtVersi = findViewById(R.id.txtVersi);
        txtVersi.setText(String.format("DORVETOR.COM Ver. %s", versionName));
    }

    /**
     * initialLoad true fills the views silently. False handles a broadcast refresh, which may
     * speak. Only the initial query carries idsubpoint; refreshes fetch the point's latest entry
     * and are filtered here by comparing sub-point ids.
     */
    private void getData(boolean initialLoad) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("idpoint", IDPOINT);
        if(idSubpoint!=0 && initialLoad){
            params.put("idsubpoint", String.valueOf(idSubpoint));
        }
        antreanAPI.getSingleAntrean(params).enqueue(new Callback<AntreanModel>() {
            @Override
            public void onResponse(@NonNull Call<AntreanModel> call, @NonNull Response<AntreanModel> response) {
                Log.d(TAG, "executed URL "+ response.raw().request().url());
                if(response.isSuccessful()){
                    if(response.body()!=null) {
                        AntreanModel antreanModel = response.body();
                        // Code "A" and number "12" give "A 12".
                        String NUM = antreanModel.getCode() + " " + antreanModel.getNumber();
                        if (initialLoad) {
                            Log.d(TAG, "data obtained, executed initial data load");
                            textKonter.setText(antreanModel.getCounter());
                            textNomor.setText(NUM);
                        } else {
                            // With entryNumber "X, ", goToCounter ", Y, " and counter "3", this
                            // yields "X, , A 12 , , Y,  3".
                            String ANNOUNCE = entryNumber + ", " + NUM + " , " + goToCounter + " " + antreanModel.getCounter();
                            // Only the all-sub-points display speaks. A filtered display updates
                            // silently, and only for its own sub-point.
                            if (idSubpoint == 0) {
                                Log.d(TAG, "data obtained -> executed all subpoint");
                                updateSpeak(antreanModel.getCounter(), NUM, ANNOUNCE, true);
                            } else {
                                Log.d(TAG, "not on all subpoint, server subpoint->" + antreanModel.getIdSubpoint() + " current idsubpoint " + idSubpoint);
                                if (antreanModel.getIdSubpoint() == idSubpoint) {
                                    Log.d(TAG, "data obtained-> executed for subpoint " + idSubpoint);
                                    updateSpeak(antreanModel.getCounter(), NUM, ANNOUNCE, false);
                                }else{
                                    Log.d(TAG, "data obtained->not refreshing because subpoint "+antreanModel.getIdSubpoint()+" not equals current idsubpoint "+idSubpoint);
                                }
                            }
                        }
                    }else{
                        Log.d(TAG, "getData->Body is Null");
                    }
                }else{
                    Log.d(TAG, "getData->Request unsuccessful error code "+ response.code());
                    // Only this code resets both views to "00". Other error codes and network
                    // failures leave the last values on screen.
                    if(response.code()==HTTP_NOT_FOUND){//clear confirm component
                        namaKonter = "00";
                        noAntrean = "00";
                        textKonter.setText(namaKonter);
                        textNomor.setText(noAntrean);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AntreanModel> call, @NonNull Throwable t) {
                // Network or conversion failures are only logged, and the display keeps its last
                // values.
                Log.d(TAG, "getData->"+ t.getMessage());
            }
        });
    }

    /**
     * Views are updated before speech is queued, so the screen changes even when mustSpeak is
     * false or the engine is still starting.
     */
    private void updateSpeak(String counter, String num, String speak, boolean mustSpeak){
        textKonter.setText(counter);
        textNomor.setText(num);
        if(mustSpeak) {
            speak(speak);
        }
    }

    /**
     * Each broadcast triggers one refresh query. This receiver only gets broadcasts while it is
     * registered, which includes the span from onResume to onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {// Called when the BroadcastReceiver is receiving an Intent broadcast.
            Log.d("onBroadcastReceived", intent.getStringExtra("message"));
            overridePendingTransition(0,0);
            getData(false);
            overridePendingTransition(0,0);
        }
    };

    private void getVer() {
        // POSTs action "versi1" and checks every array element. Each element whose "tampilan"
        // differs from versionName shows its own non-cancelable dialog, so two differing entries
        // stack two dialogs. Its button opens updateUrl.
        StringRequest myReq = new StringRequest(Request.Method.POST, APIURL,
                response -> {
                    System.out.println("APA "+response);
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String ver = jsonObject.getString("tampilan");
                            if (!ver.equals(versionName)) {
                                new AlertDialog.Builder(this)
                                        .setTitle(getResources().getString(R.string.new_version_available))
                                        .setCancelable(false)
                                        .setMessage(getResources().getString(R.string.please_update_to_keep_using))
                                        .setPositiveButton(getResources().getString(R.string.update_now), (dialog, which) -> redirectStore(updateUrl)).create().show();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response or missing "tampilan" key ends the loop there, so
                        // later elements are not checked.
                        Toast.makeText(this, getResources().getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                    // error
                    Toast.makeText(HomeScreen.this, getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "versi1");
                return params;
            }
        };
        rq.add(myReq);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause.
        registerReceiver(mMessageReceiver, new IntentFilter("cekcek"));
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mMessageReceiver);
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        // Opens the store page in a new task, so it does not stack on this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // stop drops any queued announcements before shutdown releases the engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Receives FBTopic even when getPoint never set it, in which case the value is null.
        Globals.unsubscribeToTopicFirebase(FBTopic);
        super.onDestroy();
    }

    private void speak(String announce) {
        // When no engine exists yet, the announcement is handed to initializeTTS and spoken once
        // the engine reports success.
        if (tts == null) {
            initializeTTS(announce);
        } else {
            Log.d(TAG,"speaking");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_ADD appends to pending speech, so back-to-back refreshes are read in order
                // rather than cut off. API 21 and later use the overload that takes a Bundle and
                // an utterance id.
                tts.speak(announce, TextToSpeech.QUEUE_ADD, null, null);
            } else {
                //noinspection deprecation
                tts.speak(announce, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    private void initializeTTS(final String announce) {
            // Engine setup is asynchronous, and this listener runs when it finishes.
            tts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    int res=tts.setLanguage(selectedLocale);
                    Log.d("TTS","res = " + res );
                    // A missing or unsupported language only shows a dialog offering the TTS data
                    // download. Setup then still sets the rate and speaks with whatever language
                    // the engine is using.
                    if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.selected_language_not_available));
                        builder.setMessage(getString(R.string.selected_language_need_download));
                        builder.setPositiveButton(getString(R.string.download), (dialog, which) -> {
                            Intent intent =new Intent();
                            intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(intent);
                        });
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {});
                        builder.show();
                    }
                    tts.setSpeechRate(SPEECH_SPEED);
                    // The empty string passed from init skips speaking, so start-up stays silent.
                    if(!announce.equalsIgnoreCase("")) {
                        speak(announce);
                    }
                } else {
                    Log.e("TTS", "Initilization Failed!");
                }
            });
    }
}
