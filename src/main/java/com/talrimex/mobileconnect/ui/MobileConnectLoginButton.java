/*
 * Extends ConnectLoginButton with the XML-inflation constructor, replacing the button label with
 * the mobile connect login text string resource.
 */
package com.talrimex.mobileconnect.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.talrimex.connect.R;
import com.talrimex.connect.ui.ConnectLoginButton;

public class MobileConnectLoginButton
    extends ConnectLoginButton {

  public MobileConnectLoginButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setText(R.string.com_talrimex_mobile_connect_login_button_text);
  }

}
