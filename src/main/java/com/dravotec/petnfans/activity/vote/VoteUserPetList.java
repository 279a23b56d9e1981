/*
 * Lists the user's pets for one campaign and lets each pet join the campaign or give up its place.
 * loadPets runs on every resume and on retry, posting get_campaign_join. showPets then rebuilds
 * pets as a header row followed by joined pets and a header row followed by the other pets,
 * applies the server colors and can_join, and sets a new VotePetAdapter. A tap acts on the row's
 * campaign_status: 0 opens VoteRoleActivity, 1 asks for confirmation and calls giveUpCampaign,
 * which reloads the list on success. Every network callback returns early once the activity is
 * finishing or destroyed.
 */
package com.dravotec.petnfans.activity.vote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiCallback;
import com.dravotec.petnfans.activity.ActivityCallbacks.ApiResultListener;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.JsonArrayUtils;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteUserPetList extends BaseActivity {

	/* Declare View */
	private ViewAnimator viewAnimator;
	private LinearLayout retryButton;
	private ListView listView;
	/* Variable */
	private String campaignId;
	private JSONArray pets;
	/**
	 * Overwritten by can_join on each load; while it is false, a tap on a status-0 pet shows a
	 * toast instead of opening the join screen.
	 */
	private boolean canJoin = true;

	public VoteUserPetList() {
		super(R.string.vote_title_edit_pet);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unbindDrawables(findViewById(R.id.rootView));
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.vote.VoteUserPetList");
		super.onResume();
		// Reloading here refreshes the statuses each time the screen returns, for example after
		// joining through VoteRoleActivity.
		loadPets();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.vote.VoteUserPetList");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vote_user_pet_list);

		// A campaign id is required; without it the activity is finished.
		campaignId = getIntent().getStringExtra("CAMPAIGNID");

		if (campaignId == null) {
			finish();
		}

		retryButton = (LinearLayout) findViewById(R.id.viewanimator_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The retry is debounced through BaseActivity's click interval check.
				if (!checkClickInterval())
					return;

				loadPets();
			}
		});

		viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator1);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					// Positions index the merged array, which includes the header rows. A header
					// has no campaign_status, so tapping one throws a JSONException that is caught
					// below, and nothing happens.
					Logger.debug(logTag, pets.getJSONObject(position).toString());
					final JSONObject pet = pets.getJSONObject(position);

					if (pet.getString("campaign_status").equals("0")) {
						// Status 0 can join: the campaign and the pet id are passed on only when
						// the server allowed joining.
						if (canJoin) {
							Intent intent = new Intent(context, VoteRoleActivity.class);
							intent.putExtra("CAMPAIGNID", campaignId);
							intent.putExtra("pet_id", pet.getString("pet_id"));
							startActivity(intent);
						} else {
							ToastUtil.showToast(context, R.string.vote_can_not_join_campaign);
						}
					} else if (pet.getString("campaign_status").equals("1")) { // 已報名 -> 放棄
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.common_warning);
						builder.setMessage(R.string.warning_vote_is_give_up);
						builder.setNegativeButton(R.string.common_cancel, null);
						builder.setPositiveButton(R.string.common_determine, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									giveUpCampaign(pet.getString("pet_id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						builder.show();
					} else if (pet.getString("campaign_status").equals("2")) { // 非參賽身分
						ToastUtil.showToast(context, R.string.warning_vote_not_right_pet_type);
					} else if (pet.getString("campaign_status").equals("3")) {
						// no action for this status
					} else if (pet.getString("campaign_status").equals("4")) {
						ToastUtil.showToast(context, R.string.warning_vote_unknow_problem_please_contact_us);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	private void loadPets() {
		// Child 1 is shown while the request runs; onResult switches to 0, onError to 2 and
		// onFailure to 3.
		viewAnimator.setDisplayedChild(1);

		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(this));
		params.put("mode", "get_campaign_join");
		params.put("app_id", "2");
		params.put("campaign_id", campaignId);

		AppServerClient client = new AppServerClient(context, new ApiResultListener() {

			@Override
			public void onResult(JSONObject result) {
				try {
					Logger.debug(logTag, result.toString());

					// The response can arrive after the user has left the screen, so the views are
					// not touched then.
					if (context == null || destroyed || isFinishing() || listView == null) {
						return;
					}

					try {
						JSONObject content = result.getJSONObject("content");
						showPets(content);

						viewAnimator.setDisplayedChild(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(int statusCode, String message) {
				try {
					if (context == null || destroyed || isFinishing() || listView == null) {
						return;
					}

					viewAnimator.setDisplayedChild(2);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t) {
				try {
					if (context == null || destroyed || isFinishing() || listView == null) {
						return;
					}

					viewAnimator.setDisplayedChild(3);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
		client.post(params);
	}

	private void giveUpCampaign(String petId) {
		// Made non-cancelable so the user waits for the give-up request before touching the list
		// again.
		progressDialog.setCancelable(false);
		progressDialog.show();

		RequestParams params = new RequestParams();
		params.put("user_id", UserPreferences.getUserId(this));
		// The set_join_campaign mode is posted with the pet id to withdraw that pet; a success
		// reloads the list so its status updates.
		params.put("mode", "set_join_campaign");
		params.put("app_id", "2");
		params.put("campaign_id", campaignId);
		params.put("pet_id", petId);
		params.put("user_token", UserPreferences.getUserToken(this));

		AppServerClient client = new AppServerClient(this, new ApiCallback() {

			@Override
			public void onSuccess() {
				try {
					if (context == null || destroyed || isFinishing() || listView == null) {
						return;
					}

					progressDialog.dismiss();

					ToastUtil.showToast(context, getResources().getString(R.string.warning_vote_give_up_success));

					loadPets();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(int statusCode, String message) {
				try {
					if (context == null || destroyed || isFinishing() || listView == null) {
						return;
					}

					progressDialog.dismiss();

					ToastUtil.showToast(context, R.string.warning_error);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable t) {
				try {
					if (context == null || destroyed || isFinishing() || listView == null) {
						return;
					}

					progressDialog.dismiss();

					ToastUtil.showNetworkError(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		client.post(params);
	}

	private void showPets(JSONObject content) {
		// Rebuilt from scratch on every load, so rows left from an earlier response never remain.
		pets = new JSONArray();

		try {
			// The server sends colors as bare hex, so "#" is added first; for example "F8D224"
			// becomes "#F8D224". If a key is missing, the JSONException skips the remaining
			// settings and canJoin keeps its previous value.
			this.findViewById(R.id.rootView).setBackgroundColor(Color.parseColor("#" + content.getString("bg_color")));
			this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + content.getString("theme_color"))));

			// Only the string "1" allows joining; any other value blocks it.
			if (content.getString("can_join").equals("1")) {
				canJoin = true;
			} else {
				canJoin = false;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Each group starts with a section row marked isSection "1" that holds its own text and
		// background colors and a title. A group whose key is absent or null is left out with its
		// header. For example, 2 joined pets and 3 others give 7 rows: header, 2 joined, header, 3
		// others.
		if (!content.isNull("joined_pet")) {
			try {
				JSONArray joinedPets = content.getJSONArray("joined_pet");

				JSONObject joinedSection = new JSONObject();
				joinedSection.put("isSection", "1");
				joinedSection.put("TextColor", "000000");
				joinedSection.put("BGColor", "F8D224");
				joinedSection.put("title", getResources().getString(R.string.vote_edit_pet_joined_pet));

				JSONArray tmpPets = new JSONArray();
				tmpPets.put(joinedSection);
				tmpPets = JsonArrayUtils.concat(tmpPets, joinedPets);

				pets = JsonArrayUtils.concat(pets, tmpPets);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!content.isNull("pet")) {
			try {
				JSONArray unJoinedPets = content.getJSONArray("pet");

				JSONObject unJoinSection = new JSONObject();
				unJoinSection.put("isSection", "1");
				unJoinSection.put("TextColor", "FFFFFF");
				unJoinSection.put("BGColor", "897E75");
				unJoinSection.put("title", getResources().getString(R.string.vote_edit_pet_not_join_pet));

				JSONArray tmpPets = new JSONArray();
				tmpPets.put(unJoinSection);
				tmpPets = JsonArrayUtils.concat(tmpPets, unJoinedPets);

				pets = JsonArrayUtils.concat(pets, tmpPets);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Logger.debug(logTag, pets.toString());
		// A new adapter is built for each load rather than updating the old one with the new
		// array.
		listView.setAdapter(new VotePetAdapter(context, pets));
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.vote.VoteUserPetList");
		super.onStart();
	}
}
