package com.valnofen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.util.Hashtable;

public class EILoginPage extends Activity implements View.OnClickListener {
  private static final String     CLASS                        = "EILoginPage";

  public static DisplayMetrics    mDisplayMetrics;

  public static EILoginPage       mEILoginPage;
  private static String           mGmailAddress                = "sender@mail.example";

  private LinearLayout            mLinearLayout;
  private EditText                mUsernameText;
  private EditText                mPasswordText;
  private Button                  mSwitchUserButton;

  /**
   * Set by verifyLoginCredentials. Every path of continueActivityCreation and every failed check
   * clears them to null.
   */
  public static String            mUsername, mPassword;
  /**
   * Set only while a stored recording is replayed; it is cleared on every resume that passes the
   * EULA.
   */
  public static Hashtable<String, String> mDataPlayer          = null;
  /**
   * Non-null while a support session is being recorded.
   */
  public static Hashtable<String, String> mDataRecorder        = null;
  private boolean                 mEULAPresented;

  private Handler                 mC2DMRegistrationHandler;
  private boolean                 mC2DMRegistrationTimeout;

  // =============================================================================================
  // onCreate
  // =============================================================================================
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Only the static reference and the title feature are set here. requestWindowFeature must run
    // before setContentView, which layoutLoginPage calls later. All other setup repeats on every
    // onResume.
    try {
      super.onCreate(savedInstanceState);
      
      mEILoginPage = this;
      
      // Hide title bar to create full-screen experience
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "onCreate", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }
  
  @Override
  public void onResume() {
    try {
      super.onResume();

      EILogger.initLoggingFacility(this);
      
      SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
      
      /*
       * First, has the user accepted the EULA?  If not, present EULA to the user. If the user did not accept, terminate
       * the app.
       */
      if (settings.getBoolean("EULA_ACCEPTED", false) == false) {
        // mEULAPresented is an instance field. If onResume runs again on this instance after the
        // EULA screen without acceptance, the app closes; a fresh instance presents the EULA
        // again.
        if (mEULAPresented == true) {
          // Accept EULA or die
          finish();
        } else {
          mEULAPresented = true;
          
          // Present accept/die popup
          Intent eulaIntent = new Intent().setClass(this, EIEULAActivity.class);
          startActivity(eulaIntent);
        }
      } else {
        // User accepted EULA.  Proceed with log-on.
        
        /*
         * Free previous demo dataPlayer
         */
        mDataPlayer = null;
        
        EIPreferences.enableDemo(this, false);
        
        /*
         * If a session cookie is stored, check whether the session is still valid. If it is not,
         * remove the cookie so the user has to log on.
         */
        EILogger.logDebugMessage(CLASS, "onResume", "Entered.");
        EIURLConnection.restoreSessionCookie(this);

        if (EIURLConnection.mCookie != null) {
          String url = "http://" + EIPreferences.getServerAddress(this) + "/accounts/has_pin";
          EIURLResult urlResult = EIURLConnection.sendSynchronousRequest(this, url, false, true);
          if (urlResult.getResultCode() == EIURLResult.SUCCESS) {
            String resultString= EIURLConnection.Stream2String(urlResult.getInputStream());
            // Only these three answers mean the stored session is still valid. Any other body, or
            // a failed request, drops the cookie so the user must log on.
            if (resultString.equals("yes") || resultString.equals("no") || resultString.equals("expired")) {
              // Session is still valid
            } else {
              // Sesion is not valid
              EIURLConnection.removeSessionCookie(this);
            }
          } else {
            // Sesion is not valid
            EIURLConnection.removeSessionCookie(this);
          }
        } else {
          // No session cookie, first-time logging on
        }
        
        /*
         * Null if the application was launched normally. Non-null if launched with data, either
         * new settings or a file.
         */
        Uri data = getIntent().getData();
        if (data != null) {
          
          /*
           * Did we receive new settings?
           */
          if (data.toString().contains("EXTENSION/settings") == true) {
            EILogger.logDebugMessage(CLASS, "onResume", "Settings: " + data.toString());
            
            // extension://EXTENSION/settings?server=...&phone-number=...&use-ssl=true&use-cisco-mobile=false&log-level=3&multiple-users=true&use-pin=true
            String queryString = data.toString().substring(data.toString().indexOf('?') + 1); // + 1 eliminates the '?' character
            String queryNameValuePairs[] = queryString.split("&");
            
            for (int eachNameValuePair = 0; eachNameValuePair < queryNameValuePairs.length; eachNameValuePair++) {
              // A limit of -1 keeps trailing empty strings, so "server=" yields ["server", ""] and
              // stores an empty value. A pair with no '=' has length 1 and is skipped. In "a=b=c"
              // only "b" is used as the value.
              String nameValuePair[] = queryNameValuePairs[eachNameValuePair].split("=", -1);
              if (nameValuePair.length < 2)
                continue;
              
              if (nameValuePair[0].equals("server") == true) {
                EIPreferences.setServerAddress(this, nameValuePair[1]);
              } else if (nameValuePair[0].equals("use-ssl") == true) {
                EIPreferences.enableSSL(this, nameValuePair[1].equalsIgnoreCase("true"));
              } else if (nameValuePair[0].equals("phone-number") == true) {
                EIPreferences.setPhoneNumber(this, nameValuePair[1]);
              } else if (nameValuePair[0].equals("use-cisco-mobile") == true) {
                EIPreferences.enableCiscoMobile(this, nameValuePair[1].equalsIgnoreCase("true"));
              } else if (nameValuePair[0].equals("log-level") == true) {
                // A non-numeric value makes parseInt throw. The outer catch then ends onResume,
                // and any remaining pairs and everything after them are not processed.
                EILogger.mLogLevel = Integer.parseInt(nameValuePair[1]);
                EIPreferences.setLogLevel(this, EILogger.mLogLevel);
              } else if (nameValuePair[0].equals("multiple-users") == true) {
                EIPreferences.enableMultiUser(this, nameValuePair[1].equalsIgnoreCase("true"));
              } else if (nameValuePair[0].equals("use-pin") == true) {
                EIPreferences.enablePINAuthentication(this, nameValuePair[1].equalsIgnoreCase("true"));
              }
              
            }
          } else {
            // Any data URI that is not a settings link is copied byte by byte over the internal
            // recording file. It is replayed below only when the server address or phone number is
            // still empty.
            InputStream inputStream = getContentResolver().openInputStream(data);

            /*
             * Save received file as the internal recording file
             */
            final String FILE_NAME = new String(getInternalRecordingFileName());
            FileOutputStream outputStream = new FileOutputStream(FILE_NAME);

            while (true) {
              int b = inputStream.read();

              if (b < 0) {
                break;
              } else {
                outputStream.write(b);
              }
            }

            outputStream.close();
            inputStream.close();
          }
        }
        
        /*
         * If a title was passed in, look up its subtitle link and pass it on as the URL to be sent to
         * EITabActivity.
         */
        if (getIntent().getStringExtra("com.valnofen.title") != null) {
          String urlForTitle = EIBroadcastReceiver.getSubtitleLinkForTitle(getIntent().getStringExtra("com.valnofen.title"));
          if (urlForTitle != null) {
            getIntent().putExtra("com.valnofen.url", urlForTitle);
          }
        }
        
        /*
         * Close the existing Workflow window
         */
        if (EIWorkflowPage.mEIWorkflowPage != null) {
          EILogger.logDebugMessage(CLASS, "onResume", "Destroy existing page");
          EIWorkflowPage.mEIWorkflowPage.finish();
        } 
        // The static reference is cleared whether or not a page existed, so nothing is left
        // pointing at a finished page.
        EIWorkflowPage.mEIWorkflowPage = null;
          
        /*
         * Determine device properties.
         */
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        
        /*
         * Debug information
         */
        EILogger.logDebugMessage(CLASS, "onResume", "Size          : " + mDisplayMetrics.widthPixels + "x" + mDisplayMetrics.heightPixels);
        EILogger.logDebugMessage(CLASS, "onResume", "Density       : " + mDisplayMetrics.density);
        EILogger.logDebugMessage(CLASS, "onResume", "DensityDpi    : " + mDisplayMetrics.densityDpi);
        EILogger.logDebugMessage(CLASS, "onResume", "ScaledDensity : " + mDisplayMetrics.scaledDensity);
        EILogger.logDebugMessage(CLASS, "onResume", "xDpi          : " + mDisplayMetrics.xdpi);
        EILogger.logDebugMessage(CLASS, "onResume", "yDpi          : " + mDisplayMetrics.ydpi);
        
        // If the server address or phone number is not set, then this is the first time this application has been run.
        if (EIPreferences.getServerAddress(this).length() != 0 && EIPreferences.getPhoneNumber(this).length() != 0) {
          Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
          registrationIntent.setPackage("com.google.android.gsf"); // the push service; Android 5 and later refuse implicit service intents
          registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
          registrationIntent.putExtra("sender", mGmailAddress);
          
          /*
           * The C2DM registration may never return a value. Place a timeout on the registration so that
           * the login page continues even when registration does not complete.
           */

          mC2DMRegistrationTimeout = false;
          EIC2DMReceiver.mDeviceToken = null;
          startService(registrationIntent);

          // The login widgets are built now, all INVISIBLE, so that continueActivityCreation can
          // show them whichever path (registration or timeout) reaches it first.
          layoutLoginPage();

          // Create a handler that continues activity creation if the registration times out
          class C2DMRegistrationTimeoutHandler extends Handler {
            @Override
            public void handleMessage(Message message) {
              // This method is called in the UI thread.
              if (EIC2DMReceiver.mDeviceToken == null) {
                // Setting this flag makes a late onC2DMRegistrationComplete do nothing, so
                // continueActivityCreation runs only once, either from the timeout or from the
                // registration.
                mC2DMRegistrationTimeout = true;
                EILogger.logErrorMessage(CLASS, "C2DMRegistrationTimeoutHandler", "C2DM Registration failed, TIMEOUT");

                Toast newToast = Toast.makeText(mEILoginPage, "   C2DM Registration Timeout\n\nNotifications have been disabled", Toast.LENGTH_LONG);

                newToast.show();

                continueActivityCreation();
              }
            }
          }
          ;

          // Create the callback handler
          mC2DMRegistrationHandler = new C2DMRegistrationTimeoutHandler();
          // Send the timeout message after 20 seconds
          mC2DMRegistrationHandler.sendEmptyMessageDelayed(0, 20000);
        } else {
          // Override existing user interface with one saved in data.recorder
          final String FILE_NAME = new String(getInternalRecordingFileName());
          
          if ((new File(FILE_NAME)).exists() == true) {
            FileInputStream inputStream = new FileInputStream(FILE_NAME);
            // Only Hashtable and String may be resolved while reading the recording; any other
            // class name throws InvalidClassException. The outer catch logs it, and the rest of
            // this branch, including finish(), is skipped.
            ObjectInputStream inputObjectStream = new ObjectInputStream(inputStream) {
              @Override
              protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(Hashtable.class.getName()) && !name.equals(String.class.getName())) {
                  throw new InvalidClassException(name, "Unexpected class in recording");
                }
                return super.resolveClass(desc);
              }
            };
            // The keys read below must match those written by saveRecording: server, phoneNumber,
            // useCisco and useSSL. useCisco and useSSL are dereferenced directly, so a recording
            // that lacks either throws here and ends in the outer catch.
            mDataPlayer = (Hashtable<String, String>) inputObjectStream.readObject();
            inputObjectStream.close();
            EIPreferences.setDemoServerAddress(this, mDataPlayer.get("server"));
            EIPreferences.setDemoPhoneNumber(this, mDataPlayer.get("phoneNumber"));
            EIPreferences.enableDemoCiscoMobile(this, mDataPlayer.get("useCisco").equalsIgnoreCase("true"));
            EIPreferences.enableDemoSSL(this, mDataPlayer.get("useSSL").equalsIgnoreCase("true"));
            EIPreferences.enableDemo(this, true);
            EILogger.logDebugMessage(CLASS, "onResume", "Data playback started : " + FILE_NAME);
            startTabActivity();
          } else {
            Intent welcomeIntent = new Intent().setClass(this, EIWelcomePage.class);
            startActivity(welcomeIntent);
          }
          
          /*
           * This activity is only used temporarily to run the next activity. It is not intended
           * to be 'visited' by the user.
           */
          finish();
        }
      }
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "onResume", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }
  
  @Override
  public void onDestroy() {
    try {
      super.onDestroy();
      
      // A newer instance may already have replaced the static reference. It is cleared only if it
      // still points to this instance.
      if(mEILoginPage == this) {
        mEILoginPage = null;
        EILogger.logDebugMessage(CLASS, "onDestroy", "Destroyed EILoginPage");
      } else {
        EILogger.logDebugMessage(CLASS, "onDestroy", "Destroyed previous EILoginPage");
      }
      
      if(mC2DMRegistrationHandler != null) {
        EILogger.logDebugMessage(CLASS, "onDestroy", "Removed C2DM registration message");
        // This drops a pending timeout so it cannot call continueActivityCreation after the
        // activity is destroyed.
        mC2DMRegistrationHandler.removeMessages(0);
      }
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "onDestroy", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }
  
  @Override
  public void onBackPressed() {
    try {
      EILogger.logDebugMessage(CLASS, "onBackPressed", "Entered.");
      
      finish();
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "onBackPressed", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }
  
  // =============================================================================================
  // C2DMRegistrationComplete
  // =============================================================================================
  public void onC2DMRegistrationComplete() {
    // This is ignored once the timeout has fired. Otherwise the pending timeout message is removed
    // so the handler cannot continue creation a second time.
    if(mC2DMRegistrationTimeout == false) {
      if(mC2DMRegistrationHandler != null) {
        mC2DMRegistrationHandler.removeMessages(0);
      }
      
      continueActivityCreation();
    }
  }
  
  // =============================================================================================
  // layoutLoginPage
  // =============================================================================================
  public void layoutLoginPage() {
    mLinearLayout = new LinearLayout(getApplicationContext());
    mLinearLayout.setOrientation(LinearLayout.VERTICAL);
    // 45 px is added to the top padding only.
    mLinearLayout.setPadding(mLinearLayout.getPaddingLeft(), mLinearLayout.getPaddingTop() + 45, mLinearLayout.getPaddingRight(), mLinearLayout.getPaddingBottom());
    
    EIBackgroundImage backgroundImage = new EIBackgroundImage(getApplicationContext(), mLinearLayout, R.drawable.extension);
    
    mLinearLayout.setBackgroundDrawable(backgroundImage);
    
    mUsernameText = new EditText(getApplicationContext());
    
    // Do we allow for multiple users?
    // 1) Is PIN authentication enabled for this device?
    // 2) Is a current user defined?
    if (EIPreferences.PINAuthenticationEnabled(this) == true && EIPreferences.getCurrentUser(this).length() > 0) {
      // PIN authentication enabled and one active user
      mUsernameText.setHint("PIN");
      mUsernameText.setInputType(InputType.TYPE_CLASS_PHONE);
      mUsernameText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    } else {
      // No PIN authentication or no active user
      mUsernameText.setHint("Username");
      mUsernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      mUsernameText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
    }
    
    mUsernameText.setOnKeyListener(onKeyListener);
    // Each field is half the display width, and its row is padded by a quarter, which centres it.
    // For example, on a 480 px display: 120 px padding, a 240 px field, 120 px left over.
    mUsernameText.setLayoutParams(new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
    mUsernameText.setVisibility(View.INVISIBLE);
    
    mPasswordText = new EditText(getApplicationContext());
    mPasswordText.setHint("Password");
    mPasswordText.setOnKeyListener(onKeyListener);
    mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    mPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    mPasswordText.setLayoutParams(new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
    mPasswordText.setVisibility(View.INVISIBLE);
    
    mSwitchUserButton = new Button(getApplicationContext());
    mSwitchUserButton.setText("Switch User");
    mSwitchUserButton.setOnClickListener(this);
    mSwitchUserButton.setLayoutParams(new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
    mSwitchUserButton.setVisibility(View.INVISIBLE);
    
    LinearLayout userLinearLayout = new LinearLayout(getApplicationContext());
    userLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
    userLinearLayout.setPadding(getWindowManager().getDefaultDisplay().getWidth() / 4 , 0, 0, 0);
    userLinearLayout.addView(mUsernameText);
    mLinearLayout.addView(userLinearLayout);
    
    LinearLayout passwordLinearLayout = new LinearLayout(getApplicationContext());
    passwordLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
    passwordLinearLayout.setPadding(getWindowManager().getDefaultDisplay().getWidth() / 4, 0, 0, 0);
    
    // The password row holds either the switch-user button or the password field, never both.
    if (isSwitchUserButtonNeeded()) {
      // If true, PIN-authentication was enabled and one or more users are logged in. We also need a switch user button
      passwordLinearLayout.addView(mSwitchUserButton);
    } else {
      passwordLinearLayout.addView(mPasswordText);
    }
    
    mLinearLayout.addView(passwordLinearLayout);
    
    setContentView(mLinearLayout);
  }
  
  // =============================================================================================
  // continueActivityCreation
  // =============================================================================================
  public void continueActivityCreation() {
    try {
      
      EILogger.logDebugMessage(CLASS, "continueActivityCreation", "Entered.");

      EIURLConnection.restoreSessionCookie(this);

      if (getIntent().getStringExtra("com.valnofen.login_failed") != null) {
        // Check whether password or PIN update needs to be forced
        if (getIntent().getBooleanExtra("com.valnofen.password_expired", false) == true
            || getIntent().getBooleanExtra("com.valnofen.PIN_expired", false) == true) {
          // Force password or PIN update
          Intent intent = new Intent(this, EIUpdateCredentialsActivity.class);
          // The user id defaults to 0 when the failed-login intent does not carry one.
          intent.putExtra("com.valnofen.userid", getIntent().getIntExtra("com.valnofen.userid", 0));
          intent.putExtra("com.valnofen.password_expired", getIntent().getBooleanExtra("com.valnofen.password_expired", false));
          intent.putExtra("com.valnofen.PIN_expired", getIntent().getBooleanExtra("com.valnofen.PIN_expired", false));
          startActivity(intent);
          finish();
        } else {
          mUsername = null;
          mPassword = null;
          
          // The extra is removed so a later call does not show the failure dialog again.
          getIntent().removeExtra("com.valnofen.login_failed");
          
          mUsernameText.setVisibility(View.VISIBLE);
          
          if (EIPreferences.PINAuthenticationEnabled(this) == false || EIPreferences.getCurrentUser(this).length() == 0) {
            // If PIN authentication not enabled or no active user, then enable password
            mPasswordText.setVisibility(View.VISIBLE);
          }
          
          if (isSwitchUserButtonNeeded()) {
            // If true, PIN-authentication was enabled and one or more users are logged in. We also need a switch user button
            mSwitchUserButton.setVisibility(View.VISIBLE);
          }
          
          final AlertDialog dialog = new AlertDialog.Builder(this).create();
          dialog.setCancelable(false);
          dialog.setMessage("Login Failed.\n\nVerify the following:\n\n1) WiFi Settings\n2) Server Settings\n3) Username/Password");
    
          dialog.setButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Show the soft keyboard after a short delay
                mUsernameText.postDelayed(showKeyboardAfterDelay, 2000);
              }
            });
          dialog.show();
        }
      } else if (EIURLConnection.mCookie == null) {
        // Clear the current Username and Password
        mUsername = null;
        mPassword = null;

        /*
         * There is no cookie present.  Either we aren't logged on yet or we recently logged out. In a moment this user will
         * need to enter their username and password.
         */
        mUsernameText.setVisibility(View.VISIBLE);
        
        if (EIPreferences.PINAuthenticationEnabled(this) == false || EIPreferences.getCurrentUser(this).length() == 0) {
          // If PIN authentication not enabled or no active user, then enable password
          mPasswordText.setVisibility(View.VISIBLE);
        }
        
        if (isSwitchUserButtonNeeded()) {
          // If true, PIN-authentication was enabled and one or more users are logged in. We also need a switch user button
          mSwitchUserButton.setVisibility(View.VISIBLE);
        }

        // A non-null recorder means a recorded session has just ended. An empty one is discarded.
        // A non-empty one is saved, and the "No" button of the upload dialog is what shows the
        // keyboard.
        if (mDataRecorder != null) {
          // Query whether to save recorded user session?
          if (mDataRecorder.isEmpty() == true) {
            mDataRecorder = null;
          } else {
            saveRecording();
            
            /*
             * The user may or may not have submitted an uploaded request.  Either way,
             * free the Hastable so that we do not re-create another popup asking whether
             * to or not to upload.
             */
            mDataRecorder.clear();
            mDataRecorder = null;
          }
          
          EILogger.logDebugMessage(CLASS, "onCreate", "Data recording stopped.");
        } else {
          // Show the soft keyboard once the current message queue has been processed
          mUsernameText.postDelayed(showKeyboardAfterDelay, 0);
        }
      } else {
        // We have a cookie. Skip the login page.
        
        // Clear the current Username and Password
        mUsername = null;
        mPassword = null;
        
        /*
         * We already have a cookie. Free any previous data recorder and go straight to the tabs.
         */
        if (mDataRecorder != null) {
          // Query whether to save recorded user session?
          if (mDataRecorder.isEmpty() == false) {
            // Free previous data recorder
            mDataRecorder.clear();
            mDataRecorder = null;
          } else {
            // Free previous data recorder
            mDataRecorder = null;
          }
          
          // No need to save
        }
        
        startTabActivity();
      }
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "OnContinueCreation", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }

  // =============================================================================================
  // onCreateOptionsMenu
  // =============================================================================================
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);

    EILogger.logDebugMessage(CLASS, "onCreateOptionsMenu", "Created Options Menu");

    return true;
  }

  // =============================================================================================
  // onOptionsItemSelected
  // =============================================================================================
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.version:
        break;

      case R.id.settings:
        startActivity(new Intent().setClass(this, EIPreferencesActivity.class));
        break;

      case R.id.email: {
        EILogger.mailLogFile(this);
      }
      break;

      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  // =============================================================================================
  // showKeyboardAfterDelay
  // =============================================================================================
  private Runnable showKeyboardAfterDelay = new Runnable() {
    @Override
    public void run() {
      InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(
          Service.INPUT_METHOD_SERVICE));
      
      inputMethodManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }
  };

  // =============================================================================================
  // saveRecording
  // =============================================================================================
  private void saveRecording() {
    try {
      // These four keys are the ones onResume reads back when it replays a recording.
      mDataRecorder.put("server", EIPreferences.getServerAddress(this));
      mDataRecorder.put("phoneNumber", EIPreferences.getPhoneNumber(this));
      mDataRecorder.put("useCisco", EIPreferences.ciscoMobileEnabled(this) == true ? "true" : "false");
      mDataRecorder.put("useSSL", EIPreferences.SSLEnabled(this) == true ? "true" : "false");

      /*
       * Save to device
       */
      final String FILE_NAME = new String(getInternalRecordingFileName());
      
      // Any old file is deleted before it is rewritten. The same map is written to both the
      // internal and the external file.
      File file = new File(FILE_NAME);
      if (file.exists() == true) {
        file.delete();
      }
      
      FileOutputStream outputStream = new FileOutputStream(FILE_NAME);
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);

      objectOutputStream.writeObject(mDataRecorder);
      objectOutputStream.close();

      /*
       * Save to secondary storage
       */
      final String EXTERNAL_FILE_NAME = new String(getExternalRecordingFileName());
      
      File redundantFile = new File(EXTERNAL_FILE_NAME);
      if (redundantFile.exists() == true) {
        redundantFile.delete();
      }
      
      FileOutputStream redundantOutputStream = new FileOutputStream(EXTERNAL_FILE_NAME);
      ObjectOutputStream redundantObjectOutputStream = new ObjectOutputStream(redundantOutputStream);
      redundantObjectOutputStream.writeObject(mDataRecorder);
      redundantObjectOutputStream.close();

      final AlertDialog dialog = new AlertDialog.Builder(this).create();
      dialog.setCancelable(false);
      dialog.setMessage("Upload recording?");

      dialog.setButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            uploadRecording();
          }
        });

      dialog.setButton2("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Show the soft keyboard after a short delay
            mUsernameText.postDelayed(showKeyboardAfterDelay, 2000);
          }
        });

      dialog.show();
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "onCreate", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }

  // =============================================================================================
  // uploadRecording
  // =============================================================================================
  private void uploadRecording() {
    try {
      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("application/octet-stream");
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EXTENSION Mobile (Android) Demo");
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "See attached");

      // The external copy is attached; the internal one lies in the app's private files directory.
      final Uri uri = Uri.fromFile(new File(getExternalRecordingFileName()));
      emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "uploadRecording", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }

  }

  // =============================================================================================
  // startTabActivity
  // =============================================================================================
  private void startTabActivity() {
    try {
      final Intent intent = new Intent().setClass(this, EITabActivity.class);
      
      // This forwards the url extra, which onResume may have filled from a title lookup. This
      // activity then finishes, so Back does not return to it.
      if (getIntent() != null && getIntent().getStringExtra("com.valnofen.url") != null) {
        EILogger.logDebugMessage(CLASS, "startTabActivity", getIntent().getStringExtra("com.valnofen.url"));
        intent.putExtra("com.valnofen.url", getIntent().getStringExtra("com.valnofen.url"));
      }
      
      startActivity(intent);
      finish();
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "startTabActivity", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }

  // =============================================================================================
  // verifyLoginCredentials
  // =============================================================================================
  private void verifyLoginCredentials(View view) {
    try {
      // Do we allow for multiple users?
      // 1) Is PIN authentication enabled?
      // 2) Is a current user defined?
      if (EIPreferences.PINAuthenticationEnabled(this) == true && EIPreferences.getCurrentUser(this).length() > 0) {
        // Check for valid PIN
        if (mUsernameText.getText() == null) {
          return;
        }

        if (mUsernameText.getText().length() == 0) {
          return;
        }

        mUsername = new String(EIPreferences.getCurrentUser(this));
        mPassword = new String(mUsernameText.getText().toString());
      } else {
        // Check for valid Username
        if (mUsernameText.getText() == null) {
          return;
        }

        if (mUsernameText.getText().length() == 0) {
          return;
        }

        // Check for valid Password
        if (mPasswordText.getText() == null) {
          return;
        }

        if (mPasswordText.getText().length() == 0) {
          return;
        }

        mUsername = new String(mUsernameText.getText().toString());
        mPassword = new String(mPasswordText.getText().toString());
      }

      boolean pinEnabled = false;

      // Make sure we don't have a previous session cookie
      EIURLConnection.removeSessionCookie(this);

      // Does user have PIN set?
      String url = "http://" + EIPreferences.getServerAddress(this) + "/accounts/login_has_pin?login=" + URLEncoder.encode(mUsername);
      EIURLResult urlResult = EIURLConnection.sendSynchronousRequest(this, url, false, true);

      // Remove temporary session cookie we don't really need for anything else
      EIURLConnection.removeSessionCookie(this);

      if (urlResult.getResultCode() == EIURLResult.SUCCESS) {
        String resultString = EIURLConnection.Stream2String(urlResult.getInputStream());

        // "expired" still counts as having a PIN. "locked" is handled only when PIN authentication
        // is enabled; otherwise it falls through as no PIN.
        if (resultString.equals("yes") || resultString.equals("expired")) {
          pinEnabled = true;

        } else if (resultString.equals("no")) {
          pinEnabled = false;

        } else if (resultString.equals("locked") && EIPreferences.PINAuthenticationEnabled(this)) {
          // A lock clears the current user and switches the hints back to username and password,
          // so the next attempt needs full credentials.
          EIPreferences.setCurrentUser(this, "");

          mUsername = null;
          mPassword = null;

          mUsernameText.setText(null);
          mPasswordText.setText(null);

          mUsernameText.setHint("Username");
          mPasswordText.setHint("Password");
          mPasswordText.setVisibility(View.VISIBLE);

          // Start alert dialog
          final AlertDialog dialog = new AlertDialog.Builder(this).create();
          dialog.setCancelable(false);
          dialog.setTitle("PIN authentication locked");
          dialog.setMessage("Too many invalid PIN authentications. Please contact your system administrator for assistance.");

          // Close the alert dialog  when the user touches "Dismiss"
          dialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Do nothing
            }
          });

          dialog.show();

          // Let the user try again
          return;
        }
        else {
          pinEnabled = false;
        }

        // Check that the login produced a valid session
        url = "http://" + EIPreferences.getServerAddress(this) + "/accounts/has_pin";
        urlResult = EIURLConnection.sendSynchronousRequest(this, url, false, true);

        // Remove temporary session cookie we don't really need for anything else
        EIURLConnection.removeSessionCookie(this);

        if (urlResult.getResultCode() == EIURLResult.SUCCESS) {
          resultString = EIURLConnection.Stream2String(urlResult.getInputStream());

          // Any of these four answers means the credentials were accepted. Anything else is a
          // failed login, and the fields are reset for the mode given by the current user.
          if (resultString.equals("yes") || resultString.equals("no") || resultString.equals("expired") ||
              resultString.equals("locked")) {
            // If we made it here that means we have a valid password
          } else {
            // Login failed for some reason

            mUsername = null;
            mPassword = null;

            mUsernameText.setText(null);
            mPasswordText.setText(null);

            if (EIPreferences.getCurrentUser(view.getContext()).length() == 0) {
              // No active user
              mUsernameText.setHint("Username");
              mUsernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
              mUsernameText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            } else {
              // There is one active user
              mUsernameText.setHint("PIN");
              mUsernameText.setInputType(InputType.TYPE_CLASS_PHONE);
              mUsernameText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            mPasswordText.setHint("Password");
            // A body containing "Unknown action" gets the server-version dialog instead of the
            // generic failure.
            if (resultString.contains("Unknown action")) {
              final AlertDialog dialog = new AlertDialog.Builder(this).create();
              dialog.setCancelable(false);
              dialog.setTitle("Unsupported EXTENSION version.");
              dialog.setMessage("This application requires EXTENSION version 2.6 or higher.");
  
              // Close the alert dialog  when the user touches "Dismiss"
              dialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Do nothing
                }
              });
              
              dialog.show();
            } else {
              final AlertDialog dialog = new AlertDialog.Builder(this).create();
              dialog.setCancelable(false);
              dialog.setTitle("Authentication failed.");
              dialog.setMessage("Please try again.");
  
              // Close the alert dialog  when the user touches "Dismiss"
              dialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Do nothing
                }
              });
              
              dialog.show();
            }

            // Let the user try again to login
            return;
          }

          // At this point we know we have a valid username/password

          // ==============================================================================================
          // Support Account
          // ==============================================================================================

          if (mUsername.equals("eisupport") == true) {

            // Start alert dialog
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setMessage("Record Session?");

            // Close the alert dialog  when the user touches "Yes"
            dialog.setButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  mDataRecorder = new Hashtable<String, String>();
                  EILogger.logErrorMessage(CLASS, "verifyLoginCredentials", "Data recording started.");
                  startTabActivity();
                }
              });

            // Close the alert dialog  when the user touches "No"
            dialog.setButton2("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  startTabActivity();
                }
              });

            dialog.show();
          } else {
            // If PIN authentication is enabled and there is no current user, prompt with PIN creation screen or set the current user
            if (EIPreferences.PINAuthenticationEnabled(this) && EIPreferences.getCurrentUser(this).length() == 0) {

              if (pinEnabled == false) {
                // Does not have a PIN.  Create it?
                Intent createPINIntent = new Intent().setClass(this, EICreatePINActivity.class);
                startActivity(createPINIntent);

                /*
                 * Do not call startTabActivity here; the PIN creation screen takes over.
                 */
                return;
              } else {
                EIPreferences.setCurrentUser(this, mUsername);
              }
            }

            startTabActivity();
          }
        } else {
          // Start alert dialog
          final AlertDialog dialog = new AlertDialog.Builder(this).create();
          dialog.setCancelable(false);
          dialog.setTitle("No response from the server.");
          dialog.setMessage("Verify the following:\n\n1) WiFi Settings\n2) Server Settings");

          // Close the alert dialog  when the user touches "Dismiss"
          dialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Do nothing
            }
          });

          dialog.show();
        }
      } else {
        // Start alert dialog
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.setTitle("No response from the server.");
        dialog.setMessage("Verify the following:\n\n1) WiFi Settings\n2) Server Settings");

        // Close the alert dialog  when the user touches "Dismiss"
        dialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Do nothing
          }
        });

        dialog.show();
      }
    } catch (Exception e) {
      EILogger.logErrorMessage(CLASS, "verifyLoginCredentials", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
    }
  }

  // =============================================================================================
  // onClick
  // =============================================================================================
  public void onClick(View v) {
    // Switching user clears the current user and reruns onResume. That rebuilds the layout in
    // username/password mode and starts C2DM registration again.
    if (v.equals(mSwitchUserButton)) {
      // Clear previous user
      EIPreferences.setCurrentUser(this, "");

      // Restart the login procedure
      onResume();
    }
  }

  // =============================================================================================
  // onKey
  // =============================================================================================
  private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean result = false;

      try {
        // Verify user name and password
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          verifyLoginCredentials(v);
          result = true;
        }
      } catch (Exception e) {
        EILogger.logErrorMessage(CLASS, "onUserKeyListener", "Cause: " + e.getCause() + " Message: " + e.getMessage(), e);
      }

      return (result);
    }
  };

  // =============================================================================================
  // isSwitchUserButtonNeeded
  // =============================================================================================
  private boolean isSwitchUserButtonNeeded() {
    // Unlike PIN mode alone, the switch-user button also requires multi-user to be enabled.
    if (EIPreferences.PINAuthenticationEnabled(this) == true && EIPreferences.MultiUserEnabled(this) &&
        EIPreferences.getCurrentUser(this).length() > 0) {
      // If true, PIN-authentication was enabled and one or more users are logged in. We also need a switch user button
      return true;
    }
    
    return false;
  }

  // =============================================================================================
  // getInternalRecordingFileName
  // =============================================================================================
  private String getInternalRecordingFileName() {
    // Internal and external recordings share the same file name.
    File storageDirectory = this.getFilesDir();
    return new String(storageDirectory.getAbsolutePath() + "/android-demo.extension");
  }

  // =============================================================================================
  // getExternalRecordingFileName
  // =============================================================================================
  private String getExternalRecordingFileName() {
    return new String(Environment.getExternalStorageDirectory() + "/android-demo.extension");
    
  }
}
