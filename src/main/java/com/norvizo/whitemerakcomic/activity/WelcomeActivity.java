/*
 * Runs the welcome screen where a user signs in with a code name and password or through Facebook,
 * then fetches subscription state and opens HomeActivity. Each step is an ApiConnect request whose
 * reply lands in one of the TaskListener fields built by setUpTaskListner, so those listeners must
 * exist before any request is sent. Code login runs checkCode, loginCode, a password dialog, then
 * user/checkpassword or user/loginpassword; Facebook login runs the Graph profile request,
 * checkFbId and loginFb, or loadUser and userChecked when the server finds no match. Every
 * successful path ends in loadSubcription, then subcribeChecked or the retry limit, then gotoHome,
 * which persists the shared account fields to SaveData. loading blocks touches while a request is
 * pending, and each reply handler decides whether to release it.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.ApiConnect;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.GATrackerApp;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.norvizo.whitemerakcomic.lib.LoadingSpinner;
import com.norvizo.whitemerakcomic.object.TextViewPlus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

	TextViewPlus tvLoginWithWm, tvOr, tvLoginWithFb, tvNoAccount, tvCreateAccount;
	LoginButton btnFbLogin;
	LoadingSpinner loadingSpinner;
	CallbackManager callbackManager;

	/**
	 * Five replacement labels that changeLanguage assigns by index to the five login texts, each
	 * with a custom font, only when the saved language is myanmar.
	 */
	String[] mmText = {"ukwfeHygwfjzifh 0if&ef", "odkY",
			"azhpfbkwfjzifh 0if&ef", "taumifhr&dSbl;vm;\u00bf",
			"taumifhtopf zGifh&ef"};

	/**
	 * Account values filled in by server replies and written to SaveData by gotoHome; the defaults
	 * stay until a reply overwrites them, and an empty pass makes loginDialogPassword ask for a
	 * new password instead of an existing one.
	 */
	String id, fbId, code, codeInput, passInput, dob = "", phone = "", coin = "0",
			coinx = "0", coinfree = "0", desk = "0", book = "0", pass ="";

	private Tracker gaTracker;
	private String screenName = "splash/";
	/**
	 * Counts subscription requests for one login so that loadSubcription stops retrying after two
	 * of them.
	 */
	int loadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before setContentView because the inflated layout contains the
		// Facebook LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_welcome);

		gaTracker = ((GATrackerApp)getApplication()).getDefaultTracker();

		tvLoginWithWm = (TextViewPlus) findViewById(R.id.tvloginwithwm);
		tvOr = (TextViewPlus) findViewById(R.id.tvor);
		tvLoginWithFb = (TextViewPlus) findViewById(R.id.tvloginwithfb);
		tvNoAccount = (TextViewPlus) findViewById(R.id.tvnoaccount);
		tvCreateAccount = (TextViewPlus) findViewById(R.id.tvcreateaccount);
		loadingSpinner = (LoadingSpinner) findViewById(R.id.loadingSpinner);
		btnFbLogin = (LoginButton) findViewById(R.id.btnfblogin);

		// With the language set to myanmar this gives "splash/myanmar/weclome", which onResume
		// reports as the screen name.
		screenName = screenName + SaveData.getInstance(this).get("language")
				+ "/weclome";

		// Builds the reply listeners first, since every request below passes one of these fields
		// to ApiConnect.
		setUpTaskListner();

		changeLanguage(SaveData.getInstance(this).get("language"));

		setUpFacebookLogin();

	}

	// Login With Facebook
	public void loginWithFb(View v) {
		gaTracker.send(new HitBuilders.EventBuilder().setCategory("user")
				.setAction("login").setLabel("facebook").build());

		// Touches stay blocked from here until onCancel, onError, a failed profile read or a later
		// server reply releases them.
		loading(true);
		// The Facebook button is clicked in code, so the login runs through its callback
		// registered in setUpFacebookLogin.
		btnFbLogin.performClick();
	}

	private void setUpFacebookLogin() {
		btnFbLogin
				.setReadPermissions(Arrays.asList("public_profile, email"));
		callbackManager = CallbackManager.Factory.create();
		btnFbLogin.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// The profile request runs asynchronously; on completion the profile id
						// becomes fbId and the profile name becomes code before the server lookup
						// in checkFbId.
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object,
															GraphResponse response) {
										try {
											// A failed request gives no object; it takes the error path below.
											if (object == null) throw new JSONException("no profile");
											String fb = object.getString("id");
											String name = object
													.getString("name");
											fbId = fb;
											code = name;
											checkFbId();
										} catch (JSONException e) {
											loading(false);
											LazyCode.showAlertSimple(
													WelcomeActivity.this,
													"Connection Error!\nPlease Try Again.",
													null, false, false);
										}
									}
								});

						// Extra profile fields are requested here, but only id and name are read
						// in onCompleted.
						Bundle parameters = new Bundle();
						parameters.putString("fields",
								"id,name,email,gender, birthday");
						request.setParameters(parameters);
						request.executeAsync();

					}

					@Override
					public void onCancel() {
						// A cancelled login only releases the spinner and touch block, with no
						// alert.
						loading(false);
					}

					@Override
					public void onError(FacebookException e) {
						loading(false);
						LazyCode.showAlertSimple(WelcomeActivity.this,
								"Connection Error!\nPlease Try Again.", null,
								false, false);
					}

				});
	}

	private void checkFbId() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("fbid", fbId);
		map.put("code", code);
		// At this point code holds the Facebook display name, not a code name; the server's answer
		// is handled by loginFb.
		new ApiConnect(this, "user/loginfb", map, loginFb).execute();
	}

	Runnable openLoginBox;

	// Login With WM Account
	public void loginWithWmAccount(View v) {
		gaTracker.send(new HitBuilders.EventBuilder().setCategory("user")
				.setAction("login").setLabel("norvizo").build());
		loginDialogCode();
	}

	private void loginDialogCode() {
		new MaterialDialog.Builder(this)
				.title("Login")
				.widgetColorRes(R.color.graydark)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
				.contentColor(ContextCompat.getColor(this, R.color.graylight))
				.titleColor(ContextCompat.getColor(this, R.color.graylight))
				.input("Enter Code Name", "", new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						// The typed code name is kept in codeInput because checkCode,
						// checkPassword and saveNewPassword all send it again.
						loading(true);
						codeInput = String.valueOf(input);
						checkCode();
					}
				}).show();
	}

	private void checkCode() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", codeInput);
		new ApiConnect(this, "user/logincode", map, loginCode).execute();
	}

	private void checkPassword() {
		loading(true);
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", codeInput);
		// The password is sent only after passing through LazyCode.crytoString; the result is
		// handled by passChecked.
		map.put("pass", LazyCode.crytoString(passInput, true));
		new ApiConnect(this, "user/checkpassword", map, passChecked).execute();
	}

	private void loginDialogPassword() {
		// An empty password from the loginCode reply means the account has none yet, so the user
		// creates one in two dialogs; otherwise the entered password is checked with the server.
		if(pass.isEmpty()){
			new MaterialDialog.Builder(this)
					.title("Create New Password")
					.inputRangeRes(6, 20, R.color.colorPrimaryDark)
					.widgetColorRes(R.color.graydark)
					.inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
					.backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
					.contentColor(ContextCompat.getColor(this, R.color.graylight))
					.titleColor(ContextCompat.getColor(this, R.color.graylight))
					.input("••••••", "", new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							passInput = String.valueOf(input);
							loginDialogConfirmPassword();
						}
					}).show();
		} else{
			new MaterialDialog.Builder(this)
					.title("Login")
					.inputRangeRes(6, 20, R.color.colorPrimaryDark)
					.widgetColorRes(R.color.graydark)
					.inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
					.backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
					.contentColor(ContextCompat.getColor(this, R.color.graylight))
					.titleColor(ContextCompat.getColor(this, R.color.graylight))
					.input("Enter Password", "", new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							passInput = String.valueOf(input);
							checkPassword();
						}
					}).show();
		}
	}

	private void loginDialogConfirmPassword() {
		new MaterialDialog.Builder(this)
				.title("Repeat Password")
				.inputRangeRes(6, 20, R.color.colorPrimaryDark)
				.widgetColorRes(R.color.graydark)
				.backgroundColor(ContextCompat.getColor(this, R.color.blackalmost))
				.contentColor(ContextCompat.getColor(this, R.color.graylight))
				.titleColor(ContextCompat.getColor(this, R.color.graylight))
				.inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
				.input("••••••", "", new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						// Only when the repeat matches the first entry is the crytoString form
						// sent to user/loginpassword.
						if (String.valueOf(input).equals(passInput)) {
							loading(true);
							saveNewPassword(LazyCode.crytoString(passInput, true));
						} else {
							Runnable retry = new Runnable() {
								@Override
								public void run() {
									loginDialogPassword();
								}
							};
							// Retry reopens loginDialogPassword, and because pass is still empty
							// the user starts again at the new-password dialog.
							LazyCode
									.showAlertSimple(WelcomeActivity.this,
											"Passwords do not match!", retry, false,
											true);
						}
					}
				}).show();
	}

	private void saveNewPassword(String pass) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", codeInput);
		map.put("password", pass);
		new ApiConnect(this, "user/loginpassword", map, loginPassword)
				.execute();
	}


	ApiConnect.TaskListener loginCode, passChecked, loginPassword, userChecked, loginFb, subcribeChecked;

	private void setUpTaskListner(){
		// Handles the user/logincode reply: "error", "exceed" and "null" show alerts, and any
		// other text is parsed as the account JSON.
		loginCode = new ApiConnect.TaskListener() {
			@Override
			public void onCompleted(String result,
									Map<String, String> mapValues) {

				// The spinner is released first, and branches that send another request switch it
				// back on.
				loading(false);
				switch (result) {
					case "error":
						connectionError();
						break;
					case "exceed":
						LazyCode
								.showAlertSimple(
										WelcomeActivity.this,
										"Maximun 2 devices is allowed to use.",
										null, false, false);
						break;
					case "null":
						LazyCode
								.showAlertSimple(
										WelcomeActivity.this,
										"Cannot find the user.\nPlease check the code name.",
										openLoginBox, false, true);
						break;
					default:
						JSONObject json = LazyCode.jsonParsing(result);
						if (json != null) {
							id = LazyCode.jsonElement(json, "id");
							code = LazyCode.jsonElement(json, "code");
							dob = LazyCode.jsonElement(json, "birthdate");
							phone = LazyCode.jsonElement(json, "contact");
							coin = LazyCode.jsonElement(json, "bank");
							coinx = LazyCode.jsonElement(json, "bankx");
							coinfree = LazyCode.jsonElement(json, "bankfree");
							desk = LazyCode.jsonElement(json, "desk");
							// A desk of "0" is saved as empty; any other value loses its first two
							// characters, so "ab12" is saved as "12".
							if(desk.matches("0"))
								SaveData.getInstance(WelcomeActivity.this).add("desk", "");
							else SaveData.getInstance(WelcomeActivity.this).add("desk", desk.substring(2));
							book = LazyCode.jsonElement(json, "book");
							pass = LazyCode.jsonElement(json, "password");

							// If parsing fails or any listed field comes back as "error", the same
							// code request is sent again, so this repeats until a complete reply
							// or an alert case arrives.
							if (!code.matches("error") && !dob.matches("error")
									&& !phone.matches("error") && !coin.matches("error")
									&& !coinx.matches("error") && !coinfree.matches("error")
									&& !desk.matches("error") && !book.matches("error")){
								loginDialogPassword();
							}else {
								loading(true);
								checkCode();
							}
						} else {
							loading(true);
							checkCode();
						}
						break;
				}
			}
		};


		// Handles the user/checkpassword reply; only "error", "success" and "invalid" are acted
		// on, and any other text leaves the screen as it is.
		passChecked = new ApiConnect.TaskListener() {
			@Override
			public void onCompleted(String result, Map<String, String> mapValues) {
				switch (result) {
					case "error":
						loading(false);
						connectionError();
						break;
					case "success":
						loading(true);
						// After a correct password the literal "done" goes to user/loginpassword,
						// and loginPassword treats that reply the same as saving a new password.
						saveNewPassword("done");
						break;
					case "invalid":
						loading(false);
						Runnable retry = new Runnable() {
							@Override
							public void run() {
								loginDialogPassword();
							}
						};
						// Retry reopens the password dialog; since pass is not empty, it asks for
						// the existing password again.
						LazyCode.showAlertSimple(WelcomeActivity.this,
								"Incorrect Password!", retry, false, true);
						break;
					default:
						break;
				}
			}
		};


		// Handles the user/loginpassword reply, reached both from the new-password flow and from a
		// successful password check.
		loginPassword = new ApiConnect.TaskListener() {
			@Override
			public void onCompleted(String result,
									Map<String, String> mapValues) {

				loading(false);
				switch (result) {
					case "error":
						connectionError();
						break;
					case "success":
						loadSubcription();
						break;
					default:
						// Any reply other than "error" or "success" resends the crytoString form
						// of passInput, which repeats until the server gives one of those two
						// answers.
						saveNewPassword(LazyCode.crytoString(passInput, true));
						break;
				}

			}
		};


		// Handles the user/accountcheck reply sent by loadUser after the server had no match for
		// the Facebook id.
		userChecked = new ApiConnect.TaskListener() {
			@Override
			public void onCompleted(String result,
									Map<String, String> mapValues) {
				switch (result) {
					case "error":
						loading(false);
						connectionError();
						break;
					default:
						loading(false);
						JSONObject json = LazyCode.jsonParsing(result);
						if (json != null) {
							id = LazyCode.jsonElement(json, "id");
							fbId = LazyCode.jsonElement(json, "fbid");
							code = LazyCode.jsonElement(json, "code");
							dob = LazyCode.jsonElement(json, "birthdate");
							phone = LazyCode.jsonElement(json, "contact");
							coin = LazyCode.jsonElement(json, "bank");
							coinx = LazyCode.jsonElement(json, "bankx");
							coinfree = LazyCode.jsonElement(json, "bankfree");
							desk = LazyCode.jsonElement(json, "desk");
							book = LazyCode.jsonElement(json, "book");
							String email = LazyCode.jsonElement(json, "mailid");

							// This check requires mailid in place of bankx and bankfree; when it
							// passes, fbid, mailid, desk and book are saved before the
							// subscription lookup, otherwise the connection alert is shown.
							if (!code.matches("error") && !dob.matches("error")
									&& !phone.matches("error")
									&& !coin.matches("error")
									&& !desk.matches("error")
									&& !book.matches("error") && !email.matches("error")){
								SaveData.getInstance(WelcomeActivity.this).add("fbid",fbId);
								SaveData.getInstance(WelcomeActivity.this).add("mailid",email);
								if (desk.matches("0"))
									SaveData.getInstance(WelcomeActivity.this).add(
											"desk", "");
								else
									SaveData.getInstance(WelcomeActivity.this).add(
											"desk", desk.substring(2));
								SaveData.getInstance(WelcomeActivity.this).add("book",
										book);
								loadSubcription();
							}else connectionError();
						} else connectionError();
						break;
				}
			}
		};


		// Handles the user/loginfb reply with the same alert cases as loginCode, but "null" leads
		// to an account check instead of an alert.
		loginFb = new ApiConnect.TaskListener() {
			@Override
			public void onCompleted(String result,
									Map<String, String> mapValues) {

				switch (result) {
					case "error":
						loading(false);
						connectionError();
						break;
					case "exceed":
						loading(false);
						LazyCode
								.showAlertSimple(
										WelcomeActivity.this,
										"Maximun 2 devices is allowed to use.",
										null, false, false);
						break;
					case "null":
						// The Facebook id is saved first because loadUser reads it back from
						// SaveData; the spinner stays on while that request runs.
						SaveData.getInstance(WelcomeActivity.this).add("fbid",fbId);
						loadUser();
						break;
					default:
						loading(false);
						JSONObject json = LazyCode.jsonParsing(result);
						if (json != null) {
							id = LazyCode.jsonElement(json, "id");
							fbId = LazyCode.jsonElement(json, "fbid");
							code = LazyCode.jsonElement(json, "code");
							dob = LazyCode.jsonElement(json, "birthdate");
							phone = LazyCode.jsonElement(json, "contact");
							coin = LazyCode.jsonElement(json, "bank");
							coinx = LazyCode.jsonElement(json, "bankx");
							coinfree = LazyCode.jsonElement(json, "bankfree");
							desk = LazyCode.jsonElement(json, "desk");
							book = LazyCode.jsonElement(json, "book");
							pass = LazyCode.jsonElement(json, "password");
							// A complete account goes to the subscription lookup; an unparsable
							// reply or any "error" field repeats the Facebook lookup with the same
							// fbId and code.
							if (!code.matches("error") && !dob.matches("error")
									&& !phone.matches("error")
									&& !coin.matches("error")
									&& !coinx.matches("error")
									&& !coinfree.matches("error")
									&& !desk.matches("error")
									&& !book.matches("error")){
								SaveData.getInstance(WelcomeActivity.this).add("fbid",fbId);
								loadSubcription();
							}else {
								loading(true);
								checkFbId();
							}
						} else {
							loading(true);
							checkFbId();
						}
						break;
				}
			}
		};


		// Handles the subscribe/load reply; only a parsed JSON reply records subscription state
		// and opens the home screen.
		subcribeChecked = new ApiConnect.TaskListener() {
			@Override
			public void onCompleted(String T,
									Map<String, String> mapValues) {
				switch (T) {
					case "error":
						// Errors and unparsable replies call loadSubcription again, which gives up
						// and opens the home screen once loadCount passes two.
						loadSubcription();
						break;
					default:
						JSONObject json = LazyCode.jsonParsing(T);
						if (json == null) loadSubcription();
						else {
							String state = LazyCode.jsonElement(json, "state");
							// Any state except "null" or "expired" is saved as the subscription; a
							// phone of "error" and a telecom of "none" are each saved as empty.
							if (!state.equals("null") && !state.equals("expired")) {
								SaveData.getInstance(WelcomeActivity.this).add(
										"subcribe", state);
								String phone = LazyCode.jsonElement(json, "phone");
								if (phone.equals("error"))
									SaveData.getInstance(WelcomeActivity.this).add(
											"telenorphone", "");
								else
									SaveData.getInstance(WelcomeActivity.this).add(
											"telenorphone", phone);

								String type = LazyCode.jsonElement(json, "telecom");
								if (type.equals("none"))
									SaveData.getInstance(WelcomeActivity.this).add(
											"subtype", "");
								else
									SaveData.getInstance(WelcomeActivity.this).add(
											"subtype", type);
							} else {
								// With no active subscription, both the type and the state are
								// cleared so nothing from a previous login remains.
								SaveData.getInstance(WelcomeActivity.this).add(
										"subtype", "");
								SaveData.getInstance(WelcomeActivity.this).add(
										"subcribe", "");
							}
							// Resetting the counter lets a later login on this activity make its
							// two attempts again.
							loadCount = 0;
							gotoHome();
						}
						break;
				}
			}
		};
	}

	/**
	 * Requests subscription state at most twice per login: the first call sets loadCount to 1 and
	 * sends, a failed reply calls again at 2 and sends, and a third call at 3 opens the home
	 * screen without any subscription data.
	 */
	private void loadSubcription() {
		loadCount++;
		if (loadCount > 2) gotoHome();
		else {
			Map<String, String> map = new HashMap<String, String>();
			// The subscription is looked up by the saved Facebook id, falling back to the code
			// name when no id is saved.
			map.put("userid", (SaveData.getInstance(this).get("fbid").matches("")) ? code
									: SaveData.getInstance(this).get("fbid")
			);
			map.put("newapi", "yes");
			new ApiConnect(this, "subcribe/load", map, subcribeChecked).execute();
		}
	}

	private void loadUser() {
		Map<String, String> map = new HashMap<String, String>();
		// Both values come from SaveData rather than the fields, so fbid must be saved before this
		// runs, as loginFb does.
		String savedFbid = SaveData.getInstance(this).get("fbid");
		String savedCode = SaveData.getInstance(this).get("code");

		// An empty saved id is sent as "0" instead of an empty string.
		if (savedFbid.matches(""))
			savedFbid = "0";

		map.put("code", savedCode);
		map.put("fbid", savedFbid);
		new ApiConnect(this, "user/accountcheck", map, userChecked).execute();
	}

	// create new account
	public void createNewAccount(View v) {
		gaTracker.send(new HitBuilders.EventBuilder().setCategory("user")
				.setAction("register").setLabel("norvizo").build());
		// The welcome screen is not finished, so going back from registration returns here.
		startActivity(new Intent(this, Register1Activity.class));
	}

	/**
	 * Writes every account field from the last reply to SaveData before leaving; on the
	 * retry-limit path these may still be the defaults or the values of a partial reply.
	 */
	private void gotoHome() {
		SaveData.getInstance(this).add("id", id);
		SaveData.getInstance(this).add("code", code);
		SaveData.getInstance(this).add("coin", coin);
		SaveData.getInstance(this).add("coinx", coinx);
		SaveData.getInstance(this).add("coinfree",coinfree);
		SaveData.getInstance(this).add("dob", dob);
		SaveData.getInstance(this).add("phone", phone);
		// Same desk rule as in the reply handlers: "0" becomes empty, otherwise the first two
		// characters are removed.
		if (desk.matches("0"))
			SaveData.getInstance(this).add("desk", "");
		else
			SaveData.getInstance(this).add("desk", desk.substring(2));
		SaveData.getInstance(this).add("book", book);

		startActivity(new Intent(this, HomeActivity.class));
		// Finishing keeps the back button on the home screen from returning to login.
		finish();
	}

	private void loading(Boolean show) {
		if (show) {
			// FLAG_NOT_TOUCHABLE makes the window ignore all touches, so no second login can start
			// while a request is pending.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			loadingSpinner.start();
		} else {
			loadingSpinner.destory();
			// The flag is cleared after the spinner stops, giving touch input back to the window.
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	// Change Language
	private void changeLanguage(String language) {
		// matches here works as a plain equality test because "myanmar" has no regex
		// metacharacters; any other language keeps the layout's texts.
		if (language.matches("myanmar")) {
			tvLoginWithWm.setText(mmText[0]);
			tvLoginWithWm.setCustomFont(this, "fonts/winpinya.ttf");
			tvOr.setText(mmText[1]);
			tvOr.setCustomFont(this, "fonts/winpinya.ttf");
			tvLoginWithFb.setText(mmText[2]);
			tvLoginWithFb.setCustomFont(this, "fonts/winpinya.ttf");
			tvNoAccount.setText(mmText[3]);
			tvNoAccount.setCustomFont(this, "fonts/winpinya.ttf");
			tvCreateAccount.setText(mmText[4]);
			tvCreateAccount.setCustomFont(this, "fonts/winpinya.ttf");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a screen view on every resume, not only on first creation.
		gaTracker.setScreenName(screenName);
		gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to callbackManager is what delivers the Facebook login outcome to
		// the callback registered in setUpFacebookLogin.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Ask before quitting; the activity finishes only on confirmation
		LazyCode.showAlertSimple(WelcomeActivity.this, "Quit Application?", new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, true, false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check guards against a second destroy, since the spinner reference is cleared
		// right after.
		if (loadingSpinner != null) {
			loadingSpinner.destory();
			loadingSpinner = null;
		}
		// Asks the runtime for a garbage collection once the spinner is gone; the JVM may ignore
		// the request.
		Runtime.getRuntime().gc();
	}

	// the screen's connection-error alert, whose OK opens the login box again
	private void connectionError() {
		LazyCode.showAlertSimple(WelcomeActivity.this,
				"Connection Error!\nPlease Try Again.", openLoginBox, false, true);
	}
}
