/*
 * Login screen that restores the last email, password and language choice, checks both fields with
 * Saripaar, posts them to the login API, and then fetches the point's subpoints so the user can
 * pick what to display before HomeScreen opens. The chain runs one step at a time: the button runs
 * the validator, whose success callback calls validateLogin, which calls getSubpoint, which calls
 * showSubpointDialog. Shared fields carry state along that chain. The spinner sets selected and
 * selectedLanguage, the login reply sets Globals.IDPOINT, and intent collects extras until a
 * dialog item starts HomeScreen.
 */
package com.dorvetor.display;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.dorvetor.display.Models.Subpoint;
import com.dorvetor.display.Networking.Interfaces.LoginAPI;
import com.dorvetor.display.Networking.Interfaces.SubpointAPI;
import com.dorvetor.display.Networking.NetworkUtils;
import com.dorvetor.display.Utils.Globals;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends AppCompatActivity {
    final String TAG = Login.class.getSimpleName();

    /**
     * Built once in init and reused by every dialog choice, so later choices overwrite the type,
     * locale and display extras that earlier ones put on it.
     */
    Intent intent;
    boolean isTablet;
    /**
     * Locale sent to HomeScreen as the "locale" extra; first set from the stored spinner position,
     * then replaced whenever the spinner reports a selection.
     */
    Locale selected;
    Locale id;
    Locale en;
    /**
     * Spinner index (0, 1 or 2) saved under KEY_SPEAKING_LANGUAGE after a successful login; it
     * starts at 0 and changes only in onItemSelected.
     */
    int selectedLanguage = 0;
    /**
     * Position read from preferences in init, 0 when nothing has been saved yet.
     */
    int previousLang;

    /**
     * Saripaar checks these annotated fields when validate runs, so both must be assigned in init
     * before the button is used; the email must be non-empty and well formed.
     */
    @NotEmpty(messageResId = R.string.please_fill_field)
    EditText txtPassword;

    @Email(messageResId = R.string.invalid_email)
    @NotEmpty(messageResId = R.string.please_fill_field)
    EditText txtEmail;

    Button btnLogin;
    TextInputLayout tilEmail, tilPassword;
    Spinner spSpeakingLang;
    Validator validator;
    LoginAPI loginApi;

    SubpointAPI subpointAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    private void init(){
        // Masks out the size bits of screenLayout. LARGE and XLARGE both pass the >= test, so an
        // xlarge screen counts as a tablet, while normal, small and undefined sizes all give
        // false.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            isTablet = true;
        }
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            isTablet = false;
        }
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            isTablet = false;
        }else{
            isTablet = false;
        }

        // Target for the subpoint dialog; its extras are added later in showSubpointDialog.
        intent = new Intent(this, HomeScreen.class);
        // Indonesian locale, used for spinner position 0 and as the fallback.
        id = new Locale("id", "ID");
        en = Locale.US;

        // Each getNetworkInstance call builds a separate Retrofit client that carries the
        // Authorization header.
        loginApi = NetworkUtils.getNetworkInstance().create(LoginAPI.class);
        subpointAPI = NetworkUtils.getNetworkInstance().create(SubpointAPI.class);

        // Restores the earlier choice so the spinner and selected start where the last successful
        // login left them.
        previousLang = getPreviousSelectedLanguage();
        selected = getPreviousSelectedSpinnerItem(previousLang);

        Log.d("LoginAPI", "previously selected lang position " + previousLang);
        Log.d("LoginAPI", "selected Lang returns " + selected);

        //INITIALIZING VIEWS
        ImageView imageLogo = findViewById(R.id.ivLogoLogin);
        btnLogin = findViewById(R.id.btnLoginLogin);
        tilEmail = findViewById(R.id.txtEmailLogin);
        tilPassword = findViewById(R.id.txtPasswordLogin);
        spSpeakingLang = findViewById(R.id.spSpeakingLanguage);

        // Takes the inner EditText of each TextInputLayout; these are the views Saripaar checks
        // and the saved credentials fill.
        if(tilEmail.getEditText()!=null){
            txtEmail = tilEmail.getEditText();
        }
        if(tilPassword.getEditText()!=null){
            txtPassword = tilPassword.getEditText();
        }

        //HARDCODE SIZE
        if(isTablet) {
            // LayoutParams sizes are in pixels: 200 on tablets, 180 otherwise.
            imageLogo.getLayoutParams().width = 200;
            imageLogo.getLayoutParams().height = 200;

        }
        else {
            imageLogo.getLayoutParams().width = 180;
            imageLogo.getLayoutParams().height = 180;
        }
        // Items come from the speaking_language array, whose order must match the positions
        // handled in onItemSelected and getPreviousSelectedSpinnerItem.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.speaking_language));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSpeakingLang.setAdapter(adapter);

        // Skips a stored position outside the list. For example, a saved 3 with three items leaves
        // the spinner on its first item.
        if(spSpeakingLang.getAdapter().getCount() > previousLang){
            spSpeakingLang.setSelection(previousLang);
        }

        spSpeakingLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 and 2 both use US English but keep separate indices for saving; any
                // other position falls back to Indonesian and index 0.
                switch (position){
                    case 0:
                        selected = Login.this.id;
                        selectedLanguage = 0;
                        break;
                    case 1:
                        selected = en;
                        selectedLanguage = 1;
                        break;

                    case 2:
                        selected = en;
                        selectedLanguage = 2;
                        break;

                    default:
                        selected = Login.this.id;
                        selectedLanguage = 0;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Resets only the locale; selectedLanguage keeps its last value.
                selected = Login.this.id;
            }
        });
        // Called with the "kue" name before Globals.pref is read. The two fields are then filled
        // with the email and password saved by the last successful login, or left empty.
        Globals.ambilKue(this, "kue", Context.MODE_PRIVATE);
        txtEmail.setText(Globals.pref.getString(Globals.KEY_EMAIL, ""));
        txtPassword.setText(Globals.pref.getString(Globals.KEY_PASS, ""));
        // The lambda reads validator only when a click arrives, which is after init has assigned
        // it below.
        btnLogin.setOnClickListener(view -> {
            validator.validate();
        });

        validator = new Validator(this);
        validator.setValidationListener(new Validator.ValidationListener() {
            @Override
            public void onValidationSucceeded() {
                validateLogin(txtEmail.getText().toString(), txtPassword.getText().toString());
            }

            @Override
            public void onValidationFailed(List<ValidationError> errors) {
                // Puts each collated message on its own field; errors on views that are not
                // EditText are ignored.
                for(ValidationError e : errors){
                    View view = e.getView();
                    if(view instanceof EditText){
                        TextInputEditText tieTemp = ((TextInputEditText) view);
                        String message = e.getCollatedErrorMessage(Login.this);
                        tieTemp.setError(message);
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when no language has been stored.
     */
    private int getPreviousSelectedLanguage(){
        return Globals.getPref(this).getInt(Globals.KEY_SPEAKING_LANGUAGE, 0);
    }

    /**
     * Only position 1 maps to English here; 0, 2 and any other value give Indonesian.
     */
    private Locale getPreviousSelectedSpinnerItem(int position){
        if(position == 0) return id;
        else if(position == 1) return en;
        else return id;
    }

    /**
     * Shows a progress dialog, sends the credentials, and dismisses the dialog on every reply or
     * failure. A successful body must hold idpoint; that value is stored in Globals.IDPOINT, the
     * language index and credentials are saved, and getSubpoint follows. A body without idpoint
     * throws inside the try and shows the generic error toast. A null body is only logged, with no
     * toast.
     */
    private void validateLogin(String email, String password){
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.processing));
        pd.show();

        loginApi.loginPoint(email, password).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                Log.d(TAG, "on response executed");
                pd.dismiss();

                if(response.isSuccessful()){
                    if(response.body() != null){
                        try{
                            JsonObject jsonObject = response.body().getAsJsonObject();
                            // getSubpoint reads this value, so it must be set before that call.
                            Globals.IDPOINT = jsonObject.get("idpoint").getAsString();
                            Globals.saveLocal(Login.this, Globals.KEY_SPEAKING_LANGUAGE, selectedLanguage);
                            Globals.saveLocal(Login.this, Globals.KEY_EMAIL, email);
                            Globals.saveLocal(Login.this, Globals.KEY_PASS, password);
                            getSubpoint();
                        }catch (Exception e){
                            Toast.makeText(Login.this, getResources().getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "validateLogin->" + e.getMessage());
                        }
                    }else{
                        Log.d(TAG, "validateLogin-> Body is null");
                    }
                }

                else{
                    // A 404 means the credentials did not match and a 302 means the account is
                    // inactive; every other code shows the generic error.
                    Log.d(TAG, "validateLogin->Request unsuccessful error code " + response.code());
                    if(response.code() == NetworkUtils.HTTP_NOT_FOUND) Toast.makeText(Login.this, getResources().getString(R.string.login_mismatch), Toast.LENGTH_SHORT).show();
                    else if(response.code() == NetworkUtils.HTTP_FOUND) Toast.makeText(Login.this, getResources().getString(R.string.account_not_active), Toast.LENGTH_SHORT).show();
                    else Toast.makeText(Login.this, getResources().getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                pd.dismiss();
                Log.d(TAG, "validateLogin->"+t.getMessage());
                Toast.makeText(Login.this, getResources().getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the subpoints of Globals.IDPOINT, so it depends on validateLogin having stored that
     * value. A non-null list opens the choice dialog, and an empty list still opens it with only
     * the all entry. A null body, an error code or a failure shows a toast instead.
     */
    public void getSubpoint(){
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.please_wait));
        pd.show();

        subpointAPI.getSubpoint(Globals.IDPOINT).enqueue(new Callback<List<Subpoint>>() {
            @Override
            public void onResponse(@NonNull Call<List<Subpoint>> call, @NonNull Response<List<Subpoint>> response) {
                pd.dismiss();
                Log.d(TAG, response.raw().request().url().toString());
                if(response.isSuccessful()){
                    if(response.body() != null){
                        List<Subpoint> temp_subs = response.body();
                        showSubpointDialog(temp_subs);
                    }
                    else{
                        Log.d(TAG, "getSubpoint->Body is null");
                        Toast.makeText(Login.this, getResources().getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Log.d(TAG, "getSubpoint->" + response.code());
                    Toast.makeText(Login.this, getResources().getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Subpoint>> call, @NonNull Throwable t) {
                pd.dismiss();
                Log.d(TAG, "getSubpoint->"+t.getMessage());
            Toast.makeText(Login.this, getResources().getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the items with an all entry at index 0, followed by each subpoint's name, so item i
     * maps to subpoint i-1. For example, subpoints A and B give [all, A, B]; tapping 2 sends B's
     * id as display, and tapping 0 sends 0. type is always 0, and locale is the current selection.
     */
    private void showSubpointDialog(List<Subpoint> temp_subs){
        intent.putExtra("type", 0);
        // Locale is Serializable, so it travels as a serializable extra.
        intent.putExtra("locale", selected);

        String[] str = new String[temp_subs.size()+1];

        str[0] = getResources().getString(R.string.all);

        for(int i = 1; i < temp_subs.size()+1; i++){
            str[i] = temp_subs.get(i-1).getNama();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_what_to_display));
        builder.setItems(str, (dialog, which) -> {
            if(which == 0) {
                intent.putExtra("display", 0);
            }else {
                intent.putExtra("display", temp_subs.get(which-1).getId());
            }

            // HomeScreen starts only when an item is tapped; cancelling the dialog keeps the user
            // on this screen.
            startActivity(intent);
        });

        builder.show();
    }

}
