/*
 * Shows the first screen: a user who already has a stored account goes straight on to
 * HomeActivity, and a new user is led through choosing a service and adding an account. onCreate
 * sizes the layout from intent extras, puts a ServiceChooserFragment or AddAccountFragment into
 * the container, and fades the screen in. The fragments call back through serviceSelected and
 * accountAdded, and accountAdded opens HomeActivity and finishes. For the "fbim" service, choosing
 * it starts Facebook authorization instead; the SessionEvents listeners then fetch the profile and
 * build the account, or show an error through the message view.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.fragment.AddAccountFragment;
import com.pelroria.im.fragment.ServiceChooserFragment;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.util.AnimationUtils;
import com.pelroria.im.util.FacebookIcons;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarChatView;
import com.pelroria.im.view.TitleBarStandardView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * First screen of the app: the user picks a service, adds an account for it, and then the app
 * moves on to HomeActivity (at once when an account is stored). A single-service build skips the
 * chooser, except for "fbim", where the chooser shows only that option.
 */
public class WelcomeActivity extends PelroriaFragmentActivity implements ServiceChooserFragment.Listener, AddAccountFragment.Listener {
  /**
   * Returned by getTopLevelView and invalidated by hideMessage after the error shadow is cleared.
   */
  private View layout;
  /**
   * Holds the current fragment and is faded out and in around each fragment switch.
   */
  private View container;
  private ImageView logoView;
  private ViewGroup innerLayout;

  //for facebook app
  private Facebook facebook;
  /**
   * Wraps facebook for the asynchronous "me" request; both objects are made anew on each
   * authorizeFacebook call.
   */
  private AsyncFacebookRunner facebookRunner;
  /**
   * Kept in fields so that a later attempt, either auth outcome and finish can unregister the same
   * instances from SessionEvents.
   */
  private FBAuthListener fbAuthListener;
  private FBLogoutListener fbLogoutListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // A returning user moves on to HomeActivity, with no account to sign in.
    if (!User.getInstance().getAllUserAccountsAsList().isEmpty()) {
      startActivity(new Intent(this, HomeActivity.class));
      finish();
      return;
    }
    setContentView(R.layout.activity_welcome);

    // Must run before layoutView, which relies on ScreenUtils for orientation, screen width and
    // pixel conversion.
    ScreenUtils.init(this);

    this.container = findViewById(R.id.container);
    this.layout = findViewById(R.id.layout);
    this.logoView = (ImageView) findViewById(R.id.logo);
    this.innerLayout = (ViewGroup) findViewById(R.id.innerLayout);


    layoutView();


    if (PelroriaIM.isSingleServiceApp()) {
      //for facebook app - show the service selector with only the facebook option
      if ("fbim".equals(PelroriaIM.getSingleService())) {
        // The chooser gets an array holding only "fbim", so the user's tap goes to
        // serviceSelected, which starts Facebook authorization.
        ServiceChooserFragment serviceChooser = new ServiceChooserFragment(new String[]{"fbim"});
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, serviceChooser);
        ft.commit();
      }
      else {

        //skip the service selector screen
        doAfterServiceSelected(PelroriaIM.getSingleService());

      }


    }
    else {
      ServiceChooserFragment serviceChooser = new ServiceChooserFragment();
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.container, serviceChooser);
      ft.commit();
    }


    // After a 50 ms delay the welcome view fades in over 400 ms, and only when that ends does the
    // container fade in over 400 ms.
    runOnUiThreadDelayed(new Runnable() {
      public void run() {
        findViewById(R.id.welcome).startAnimation(AnimationUtils.fadeIn(400, new Runnable() {
          public void run() {
            container.setVisibility(View.INVISIBLE);
            container.startAnimation(AnimationUtils.fadeIn(400));
          }
        }));

        findViewById(R.id.welcome).setVisibility(View.VISIBLE);
      }
    }, 50);

  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

    // Portrait and landscape read different extras, so sizes are applied again after a rotation.
    if (isActive()) {
      layoutView();
    }
  }

  private void layoutView() {

    // Each size comes from an intent extra or its default: tm 15, sm 25, and 200 for the rest.
    // Portrait reads iw, ih and fh, and landscape reads iwl, ihl and fhl. For example, an intent
    // with no extras in landscape gives a 200 by 200 logo with a top margin of 15 and an outer
    // layout 200 high. The values are assigned straight to layout params, so they are pixel sizes.
    int topMargin = getIntent().getIntExtra("tm", 15);
    int sideMargin = getIntent().getIntExtra("sm", 25);
    int logoWidth = ScreenUtils.isPortrait() ? getIntent().getIntExtra("iw", 200) : getIntent().getIntExtra("iwl", 200);
    int logoHeight = ScreenUtils.isPortrait() ? getIntent().getIntExtra("ih", 200) : getIntent().getIntExtra("ihl", 200);
    int layoutHeight = ScreenUtils.isPortrait() ? getIntent().getIntExtra("fh", 200) : getIntent().getIntExtra("fhl", 200);

    logoView.getLayoutParams().width = logoWidth;
    logoView.getLayoutParams().height = logoHeight;
    // The cast requires the logo's parent to be a LinearLayout; any other parent throws
    // ClassCastException.
    LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) logoView.getLayoutParams());
    params.setMargins(0, topMargin, 0, 0);

    RelativeLayout outerLayout = ((RelativeLayout) findViewById(R.id.outerLayout));
    outerLayout.getLayoutParams().height = layoutHeight;

    int screenWidth = ScreenUtils.getScreenWidth();
    // Only screens wider than toPixels(500) cap the inner layout at toPixels(480); narrower
    // screens keep the width set in the layout file.
    if (screenWidth > ScreenUtils.toPixels(500)) {
      innerLayout.getLayoutParams().width = ScreenUtils.toPixels(480);
    }

  }



  /**
   * Called by AddAccountFragment and by the Facebook flow. The new account's key goes to
   * HomeActivity under "home_login_acct", and finish also unregisters any Facebook listeners.
   */
  public void accountAdded(UserAccount account) {
    hideKeyboard();

    Intent intent = new Intent(this, HomeActivity.class);
    intent.putExtra("home_login_acct", account.getKey());
    startActivity(intent);
    finish();

  }

  public void serviceSelected(final String service) {

    //for facebook app - skip showing login - go directly to fb auth
    if ("fbim".equals(service)) {
      authorizeFacebook();
      return;
    }

    // For other services the container fades out over 200 ms, and the fragment is swapped only
    // when that animation ends.
    this.container.setVisibility(View.INVISIBLE);
    this.container.startAnimation(AnimationUtils.fadeOut(200, new Runnable() {
      public void run() {

        doAfterServiceSelected(service);

      }
    }));
  }


  /**
   * In single-service builds onCreate calls this directly, so no fade-out comes before the swap.
   */
  private void doAfterServiceSelected(String service) {
    AddAccountFragment addAccount = new AddAccountFragment(service);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.container, addAccount);
    // Back returns to the service chooser, and onBackPressed clears any shown error first. A
    // single-service build has no chooser, so there Back leaves the screen.
    if (!PelroriaIM.isSingleServiceApp())
      ft.addToBackStack(null);
    ft.commit();

    // Only multi-service builds fade the new fragment in here; in single-service builds the
    // container appears with onCreate's own fade.
    if (!PelroriaIM.isSingleServiceApp()) {
      container.setVisibility(View.INVISIBLE);
      container.startAnimation(AnimationUtils.fadeIn(200));
    }
  }


  public void onBackPressed() {
    // Any shown error is cleared before Back pops the fragment or closes the screen.
    hideMessage();
    super.onBackPressed();
  }


  public MessageView getMessageView() {
    return ((MessageView) findViewById(R.id.message_view));
  }

  public TitleBarStandardView showStandardTitleBar() {
    // This screen has no title bar to show, so callers of either method receive null.
    return null;
  }

  public TitleBarChatView showChatTitleBar() {
    return null;  
  }

  public View getTopLevelView() {
    return this.layout; 
  }


  /*
  * ERROR MESSAGES
  */
  public void showError(final String msg) {
    // Posted to the UI thread because the Facebook request callbacks call this from
    // AsyncFacebookRunner's background thread.
    runOnUiThread(new Runnable() {
      public void run() {
        getMessageView().showError(msg);
        // The shadow view is tinted while an error shows; hideMessage resets it.
        findViewById(R.id.shadow).setBackgroundResource(R.color.error_background);
      }
     });
  }


  public void hideMessage() {
    getMessageView().hideMessage();
    findViewById(R.id.shadow).setBackgroundDrawable(null);
    layout.invalidate();
  }


  /*
  * FACEBOOK
  */

  protected void authorizeFacebook() {

    // Without a network, the error shows and no session or listener setup takes place.
    if (com.pelroria.im.network.NetworkState.isNotConnected()) {
      showError(getString(R.string.error_authorizing_facebook) + ": " + com.pelroria.im.network.NetworkState.getErrorMessage());
      return;
    }


    facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    facebookRunner = new AsyncFacebookRunner(facebook);


    // A cancelled attempt's listeners go before this attempt's are made.
    SessionEvents.removeAuthListener(fbAuthListener);
    SessionEvents.removeLogoutListener(fbLogoutListener);
    fbAuthListener = new FBAuthListener();
    fbLogoutListener = new FBLogoutListener();

    // Cookies and the stored session are cleared before restore, so the login dialog starts from a
    // cleared session.
    Util.clearCookies(this.getApplicationContext());
    SessionStore.clear(PelroriaIM.getInstance());
    // Attempt to restore session credentials from the SharedPreference
    // datastore.
    SessionStore.restore(facebook, PelroriaIM.getInstance());

    // Registered before authorize, so the login outcome that SessionEvents reports reaches these
    // listeners.
    SessionEvents.addAuthListener(fbAuthListener);
    SessionEvents.addLogoutListener(fbLogoutListener);


    final Runnable callback = new Runnable() {
      public void run() {
        // The activity code of -1 makes the Facebook SDK use its login dialog rather than single
        // sign-on.
        facebook.authorize(WelcomeActivity.this, FacebookUtils.permissions(), -1, new LoginDialogListener());
      }
    };

    PelroriaIM.getInstance().runOnUiThread(this, callback);

  }


  @Override
  public void finish() {
    // Both listeners are null if finish runs before any authorization, as on onCreate's
    // returning-user path.
    if (fbAuthListener != null) {
      SessionEvents.removeAuthListener(fbAuthListener);
    }

    if (fbLogoutListener != null) {
      SessionEvents.removeLogoutListener(fbLogoutListener);
    }
    super.finish();
  }


  /**
   * The Callback for the Facebook login dialog.
   */
  private final class LoginDialogListener implements Facebook.DialogListener {
    /**
     * Passes dialog results on to SessionEvents, which then calls FBAuthListener. A cancel reports
     * nothing, so the listeners stay registered until the next attempt or finish.
     */
    public void onComplete(Bundle values) {
      SessionEvents.onLoginSuccess(); }
    public void onFacebookError(FacebookError error) {
      SessionEvents.onLoginError(error.getMessage());}
    public void onError(DialogError error) {
      SessionEvents.onLoginError(error.getMessage()); }
    public void onCancel() {
    }
  }


  /**
  * Implementation of {@link SessionEvents.AuthListener}.
  */
  public class FBAuthListener implements SessionEvents.AuthListener {
    /**
     * Both listeners are unregistered first, so each attempt's outcome is handled once.
     */
    public void onAuthSucceed() {

      SessionEvents.removeAuthListener(fbAuthListener);
      SessionEvents.removeLogoutListener(fbLogoutListener);


      if (Log.debugEnabled()) Log.d("FB onAuthSucceed");


      // Captured here so it can be stored on the account once the profile arrives.
      final String accessToken = facebook.getAccessToken();
      if (accessToken != null) {
        if (Log.debugEnabled()) Log.d("Requesting FB info...");
        // The callbacks below run on AsyncFacebookRunner's thread, which is why errors go through
        // showError and accountAdded is posted to the UI thread.
        facebookRunner.request("me", new AsyncFacebookRunner.RequestListener() {

          @Override
          public void onComplete(String response, Object state) {
            // A null result means the response could not be turned into an account.
            final UserAccount account = FacebookUtils.updateAccountFromResponse(response);
            if (account == null) {
              showError(getString(R.string.error_connecting_to_facebook));
            } else {

               account.setProperty("fbaccessToken", accessToken);
               // The icon request is started before the screen moves on to HomeActivity.
               FacebookIcons.requestIcon(account);

              // accountAdded runs on the UI thread after a 500 ms delay.
              PelroriaIM.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                  accountAdded(account);
                }
              }, 500);
            }
          }

          @Override
          public void onIOException(IOException e, Object state) {
            // Every request failure shows the same connection error, and the user stays on this
            // screen.
            showError(getString(R.string.error_connecting_to_facebook));
          }

          @Override
          public void onFileNotFoundException(FileNotFoundException e, Object state) {
            showError(getString(R.string.error_connecting_to_facebook));
          }

          @Override
          public void onMalformedURLException(MalformedURLException e,  Object state) {
            showError(getString(R.string.error_connecting_to_facebook));
          }

          @Override
          public void onFacebookError(FacebookError e, Object state) {
            showError(getString(R.string.error_connecting_to_facebook));
          }
        });


      }
      else {
        // Authorization succeeded but gave no access token, so no profile request is made.
        showError(getString(R.string.error_connecting_to_facebook));
      }

    }

    public void onAuthFail(String error) {
      // A failed attempt also unregisters both listeners; the next authorizeFacebook call
      // registers fresh ones.
      SessionEvents.removeAuthListener(fbAuthListener);
      SessionEvents.removeLogoutListener(fbLogoutListener);

      if (Log.errorEnabled()) Log.e(getClass(), "FBAuthListener, error: " + error);

      showError(getString(R.string.error_authorizing_facebook));
    }
  }

  /**
   * Both callbacks are empty; this listener is only added and removed together with the auth
   * listener.
   */
  public class FBLogoutListener implements SessionEvents.LogoutListener {
    public void onLogoutBegin() {
    }

    public void onLogoutFinish() {
    }
  }

}
