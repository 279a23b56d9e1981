/*
 * Shows the user's own invitation code from the server and lets them copy it, share a
 * language-specific link, or enter another user's code. onCreate wires the views and calls
 * loadInvitationCode, which switches the ViewAnimator between a loading child, the content child
 * and two failure children; its result fills inviteInfo, which the copy and share handlers read
 * later. Typing exactly ten characters calls lookupUserByCode to preview that code's user, and
 * submitInvitationCode sends the code and hides the entry box on success. An intent extra carrying
 * a code pre-fills the input and makes closing the screen return to CommunityMainActivity.
 */
package com.dravotec.petnfans.activity.register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.CommunityMainActivity;
import com.dravotec.petnfans.util.ShareHelper;
import com.dravotec.petnfans.util.ConfirmDialog;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircularImageView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendActivity extends BaseActivity {
	private LinearLayout inviteBox;
	private EditText codeInput;
	private LinearLayout submitButton;
	private LinearLayout copyBox;
	private LinearLayout shareBox;
	private LinearLayout userBox;
	private TextView nicknameView;
	private CircularImageView avatarView;
	private ViewAnimator viewAnimator;
	private LinearLayout retryButton;
	private TextView inviteCodeView;
	/**
	 * The "content" object from the last successful get_invitiation_code response; it stays null
	 * until that response arrives, and the copy and share handlers both read it.
	 */
	private JSONObject inviteInfo;
	/**
	 * Set once in onCreate when the intent carries STRING_INVITIATION_CODE; it then drives the
	 * pre-fill in loadInvitationCode and the navigation in closeScreen.
	 */
	private boolean hasInviteCode = false;

	public InviteFriendActivity() {
		super(R.string.user_profile_invite_friend_title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.rootView));
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(InviteFriendActivity.class.getName());
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime(InviteFriendActivity.class.getName());
		Logger.debug(tag, "onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_invite_friend);
		// Shows a loading placeholder while an avatar downloads and the owner photo for an empty
		// or failed URI; caches in memory and on disk, and RGB_565 uses 2 bytes per pixel instead
		// of 4 for ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_bg)
				.showImageForEmptyUri(R.drawable.photo_owner)
				.showImageOnFail(R.drawable.photo_owner).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);
		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Child 1 is the loading state that loadInvitationCode shows while its request
				// runs, so a tap during that time is ignored instead of starting a second request.
				if (viewAnimator.getDisplayedChild() == 1) {
					return;
				}
				loadInvitationCode();
			}
		});
		inviteCodeView = (TextView) findViewById(R.id.textView12);
		inviteBox = (LinearLayout) findViewById(R.id.linearlayout_invite_box);
		codeInput = (EditText) findViewById(R.id.editText2);
		submitButton = (LinearLayout) findViewById(R.id.linearlayout_submit_button);
		copyBox = (LinearLayout) findViewById(R.id.linearlayout_copy_box);

		shareBox = (LinearLayout) findViewById(R.id.linearlayout_share_box);

		nicknameView = (TextView) findViewById(R.id.textView29);
		avatarView = (CircularImageView) findViewById(R.id.circularImageView);
		userBox = (LinearLayout) findViewById(R.id.linearlayout_user_box);
		userBox.setVisibility(View.INVISIBLE);

		copyBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The text-only android.text clipboard; setText replaces whatever was on the
					// clipboard with the code, and a missing key is only logged.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(inviteInfo
							.getString("invitiation_code"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		shareBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					ShareHelper shareHelper = new ShareHelper(context);
					// Only the exact language value "zh" picks zh_sharelink; every other value
					// gets en_sharelink.
					if (UserPreferences.getLanguage(context).equals("zh")) {
						shareHelper.share(inviteInfo
										.getString("zh_sharelink"));
					} else {
						shareHelper.share(inviteInfo
										.getString("en_sharelink"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitInvitationCode();
			}
		});

		// Only the presence of the extra is recorded here; its value is read again when the
		// invitation data arrives.
		if (getIntent().getStringExtra("STRING_INVITIATION_CODE") != null) {
			hasInviteCode = true;
		}

		// replaces object replacement characters with spaces
		InputFilter removeSpaceFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning null tells the framework to keep the source unchanged; otherwise the
				// returned string, with every U+FFFC turned into a space, is inserted.
				if (source.toString().contains("\ufffc"))
					return source.toString().replace('\ufffc', ' ');
				else
					return null;
			}
		};
		// Filters run in array order, so the replacement happens before LengthFilter caps the
		// field at 10 characters, the same length that triggers a lookup below.
		codeInput.setFilters(new InputFilter[] { removeSpaceFilter,
				new InputFilter.LengthFilter(10) });
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Logger.debug(tag, s.toString() + "Count: " + count);
				Logger.debug(tag, "" + s.toString().length());
				// Fires on every change that leaves exactly 10 characters, e.g. replacing one
				// character of a full code starts a new lookup with a new request id.
				if (s.toString().length() == 10) {
					lookupUserByCode(s.toString());
				} else {
					// invalidates any pending lookup
					requestId = "abc";
					userBox.setVisibility(View.INVISIBLE);
				}
			}
		});
		loadInvitationCode();
	}

	private void loadInvitationCode() {
		// Shows the loading child before posting; each of the three callbacks below switches to
		// another child when the request ends.
		viewAnimator.setDisplayedChild(1);
		RequestParams params = new RequestParams();
		params.put("mode", "get_invitiation_code");
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("user_token", UserPreferences.getUserToken(context));
		AppServerClient appServerClient = new AppServerClient(context,
				new ApiResultListener() {
					@Override
					public void onResult(JSONObject response) {
						try {
							inviteInfo = response.getJSONObject("content");
							inviteCodeView
									.setText(inviteInfo
											.getString("invitiation_code"));
							// An empty enter_invitiation value shows the entry box; any other
							// value hides it.
							if (inviteInfo.getString("enter_invitiation").equals("")) {
								inviteBox.setVisibility(View.VISIBLE);
							} else {
								inviteBox.setVisibility(View.GONE);
							}
							// Pre-fills only while the entry box is visible; setting the text
							// fires onTextChanged, so a 10-character code immediately starts a
							// user lookup.
							if (hasInviteCode) {
								if (inviteBox.getVisibility() != View.GONE) {
									codeInput
											.setText(""
													+ getIntent()
															.getStringExtra(
																	"STRING_INVITIATION_CODE"));
								} else {
									ToastUtil.showToast(context,
											getString(R.string.user_profile_invite_friend_you_enter_code_already));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Also reached after a JSONException, so the content child appears with
						// whatever fields were set before the exception.
						viewAnimator.setDisplayedChild(0);
						Logger.debug(tag, response.toString());

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						Logger.debug(tag, e.toString());
						viewAnimator.setDisplayedChild(3);
					}

					@Override
					public void onError(int errorCode, String error) {
						Logger.debug(tag, error);
						viewAnimator.setDisplayedChild(2);
					}

				});
		appServerClient.post(params);
	}

	private void submitInvitationCode() {
		// Blank or whitespace-only input sends nothing; the trimmed text is what goes to the
		// server.
		if (codeInput.getText().toString().trim().equals("")) {
			return;
		}
		// The non-cancelable dialog blocks further taps until one of the three callbacks dismisses
		// it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.put("mode", "set_invitiation_code");
		params.put("user_id", UserPreferences.getUserId(context));
		params.put("user_token", UserPreferences.getUserToken(context));
		params.put("invitiation_code", codeInput
				.getText().toString().trim());
		AppServerClient appServerClient = new AppServerClient(context,
				new ApiResultListener() {
					@Override
					public void onResult(JSONObject response) {
						Logger.debug(tag, response.toString());
						// Hiding the box matches what loadInvitationCode does once
						// enter_invitiation is non-empty.
						inviteBox.setVisibility(View.GONE);
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						Logger.debug(tag, e.toString());
						progressDialog.dismiss();
						ConfirmDialog dialog = new ConfirmDialog(
								context);
						dialog.setMessage(
								R.string.warning_network_problem);
						dialog.show();
					}

					@Override
					public void onError(int errorCode, String error) {
						Logger.debug(tag, error);
						progressDialog.dismiss();
						ConfirmDialog dialog = new ConfirmDialog(
								context);
						dialog.setMessage(
								R.string.user_profile_invite_friend_fail);
						dialog.show();
					}

				});
		appServerClient.post(params);
	}

	@Override
	public void onBackPressed() {
		Logger.debug(tag, "onBackPressed");
		closeScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			closeScreen();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void closeScreen() {
		// When opened with a code, goes to CommunityMainActivity with CLEAR_TOP, which removes
		// activities above an existing instance; otherwise it just finishes. Both back and the
		// home button arrive here.
		if (hasInviteCode) {
			Intent intent = new Intent(context, CommunityMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}

	private void lookupUserByCode(String code) {
		// The new id is stored in the shared requestId before posting, so only the response that
		// echoes the latest id updates the preview.
		requestId = PetUtils.generateRequestId();
		RequestParams params = new RequestParams();
		params.put("mode", "get_user_by_invitiation");
		params.put("invitiation_code", code);
		params.put("request_id", requestId);
		AppServerClient appServerClient = new AppServerClient(context,
				new ApiResultListener() {
					@Override
					public void onResult(JSONObject response) {
						Logger.debug(tag, response.toString());
						try {
							// responses to an outdated lookup are ignored
							if (response.getString("request_id").equals(
									requestId)) {
								JSONObject userInfo = response
										.getJSONObject("content");
								nicknameView.setText(StringUtils.decode(userInfo
										.getString("nickname")));
								imageLoader.displayImage(userInfo
										.getString("profile_image"), avatarView,
										displayOptions);
								avatarView.setVisibility(View.VISIBLE);
								userBox.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						Logger.debug(tag, e.toString());
						// On transport failure the box stays visible with a network warning in the
						// nickname slot and the avatar hidden and cleared.
						userBox.setVisibility(View.VISIBLE);
						avatarView.setVisibility(View.INVISIBLE);
						nicknameView
								.setText(R.string.warning_network_problem);
						avatarView.setImageBitmap(null);
					}

					@Override
					public void onError(int errorCode, String error) {
						Logger.debug(tag, error);
						userBox.setVisibility(View.VISIBLE);
						avatarView.setVisibility(View.INVISIBLE);
						avatarView.setImageBitmap(null);
						nicknameView
								.setText(R.string.user_profile_invite_friend_no_this_user);
					}
				});
		appServerClient.post(params);
	}

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(InviteFriendActivity.class.getName());
        super.onStart();
    }
}
