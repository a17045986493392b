/*
 * A three-level location picker in a popup. The country list comes from MarketUtils at build time,
 * and the state and city lists come from ApiClient requests, each keyed by the id of the level
 * above. choisrType sets which tab setView highlights and which list AreaAdapter draws, so every
 * tab or row tap sets it before attaching a fresh adapter. Loaded lists and picks stay in fields
 * until a different parent id is picked, which clears everything below it. type 1 hides city
 * choice behind the "is_vip" preference; type 0 makes done demand a state and a city whenever
 * their loaded lists are non-empty.
 */
package com.velberel.dating.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityPayVIP;
import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.State;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.MarketUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Popup for picking a location in three tabs: country, then state, then city. Tapping done
 * broadcasts the picked LocationInfo with action "com.velberel.dating.choiselocation" under the key
 * "locationInfo", and the popup keeps no other result. The context must be an Activity, because
 * setBackgroundAlpha casts it.
 */
public class PopWindow_ChoiseArea {
	/**
	 * Used for resources, preferences, the loading dialog, the broadcast and starting activities.
	 */
	private Context mContext;
	private LocationInfo locationInfo;
	private PopupWindow popupWindow;
	private LinearLayout layout;
	/**
	 * Tab labels; setView paints the active one black and the rest gray.
	 */
	private TextView tv_country, tv_state, tv_city, tv_done;
	/**
	 * Indicator views under the tabs; setView shows only the one for the active level.
	 */
	private View view_country, view_state, view_city;
	private int ScreenWidth, ScreenHeight;
	/**
	 * The same value also picks which list AreaAdapter reads, so it must be set before a new
	 * adapter is attached.
	 */
	private int choisrType = 1; // 1:国家 2:州／省／大区 3:城市
	private ListView listview_data;
	/**
	 * A null list means that level has not been loaded, or was cleared by a new parent pick; an
	 * empty list means the request returned nothing.
	 */
	private List<Country> countryVec;
	private List<State> stateVec;
	private List<City> cityVec;
	/**
	 * Current picks, seeded from the LocationInfo passed in and read by done.
	 */
	private Country choiseCountry;
	private State choiseState;
	private City choiseCity;
	protected SharedPreferences sp;
	/**
	 * 0 unless the five-argument constructor sets it; passed to GetCountryDatas and tested in the
	 * VIP and done checks.
	 */
	private int type = 0;
	/**
	 * Non-cancelable spinner; each state or city request shows it first, and both callbacks stop
	 * it.
	 */
	protected Dialog_Loading.Builder dialog_loading;
	/**
	 * Ids of the last picks; a row tap compares against these to decide whether cached lower
	 * levels must be dropped.
	 */
	private String tempCountryId = "", tempStateId = "", tempCityId = "";
	/**
	 * Upsell panel shown on the city level for type 1 users whose "is_vip" preference is 0.
	 */
	private RelativeLayout layout_vip;

	/**
	 * Builds the popup with type left at 0.
	 */
	@SuppressWarnings("deprecation")
	public PopWindow_ChoiseArea(Context context, LocationInfo _locationInfo,
								int screenWidth, int height) {
		this.mContext = context;
		this.locationInfo = _locationInfo;
		this.ScreenWidth = screenWidth;
		this.ScreenHeight = height;
		// The "setting" file supplies is_vip, is_vpn and verified to the click handlers.
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		dialog_loading = new Dialog_Loading.Builder(mContext);
		dialog_loading.setCannel(false);
		initPopupWindows();
	}

	@SuppressWarnings("deprecation")
	public PopWindow_ChoiseArea(Context context, LocationInfo _locationInfo,
								int screenWidth, int height, int _type) {
		this.mContext = context;
		this.locationInfo = _locationInfo;
		this.ScreenWidth = screenWidth;
		this.ScreenHeight = height;
		// Must be set before initPopupWindows, which passes type to GetCountryDatas and captures
		// it in the handlers.
		this.type = _type;
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		dialog_loading = new Dialog_Loading.Builder(mContext);
		dialog_loading.setCannel(false);
		initPopupWindows();
	}

	/**
	 * Any choisrType other than 1, 2 or 3 leaves all tab views as they are.
	 */
	private void setView() {
		if (choisrType == 1) {
			tv_country.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_black));
			tv_state.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_gray));
			tv_city.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_gray));
			view_country.setVisibility(View.VISIBLE);
			view_state.setVisibility(View.GONE);
			view_city.setVisibility(View.GONE);
		} else if (choisrType == 2) {
			tv_country.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_gray));
			tv_state.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_black));
			tv_city.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_gray));
			view_country.setVisibility(View.GONE);
			view_state.setVisibility(View.VISIBLE);
			view_city.setVisibility(View.GONE);
		} else if (choisrType == 3) {
			tv_country.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_gray));
			tv_state.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_gray));
			tv_city.setTextColor(mContext.getResources().getColor(
					R.color.textcolor_black));
			view_country.setVisibility(View.GONE);
			view_state.setVisibility(View.GONE);
			view_city.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void initPopupWindows() {
		// Inflated without a parent; the PopupWindow below supplies the size.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.pop_choisearea, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		layout = (LinearLayout) view.findViewById(R.id.layout);
		tv_country = (TextView) view.findViewById(R.id.tv_country);
		tv_state = (TextView) view.findViewById(R.id.tv_state);
		tv_city = (TextView) view.findViewById(R.id.tv_city);
		view_country = (View) view.findViewById(R.id.view_country);
		view_state = (View) view.findViewById(R.id.view_state);
		view_city = (View) view.findViewById(R.id.view_city);
		listview_data = (ListView) view.findViewById(R.id.listview_data);
		tv_done = (TextView) view.findViewById(R.id.tv_done);
		layout_vip = (RelativeLayout) view.findViewById(R.id.layout_vip);
		// Full width, 60% of the given height, truncated by the int cast; for example, a height of
		// 1920 gives 1152.
		popupWindow = new PopupWindow(view, ScreenWidth, (int) (ScreenHeight * 0.6), true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		popupWindow.setFocusable(true);
		// A background drawable plus outside-touchable lets a touch outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// The host window is dimmed here at construction, not in showPopupWindow; the dismiss
		// listener sets it back to 1.
		setBackgroundAlpha(0.5f);

		// The back key dismisses the popup and is consumed; other keys pass through.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundAlpha(1f);
			}
		});
		// Each level is seeded on its own, so an info with a country but no state leaves
		// choiseState null.
		if(locationInfo != null) {
			if(locationInfo.country != null) {
				choiseCountry = locationInfo.country;
				tempCountryId = choiseCountry.id;
			}
			if(locationInfo.state != null) {
				choiseState = locationInfo.state;
				tempStateId = choiseState.id;
			}
			if(locationInfo.city != null) {
				choiseCity = locationInfo.city;
				tempCityId = choiseCity.id;
			}
		}
		setView();
		// Loaded synchronously, and the first adapter is attached while choisrType is still 1, so
		// the country list shows first.
		countryVec = MarketUtils.GetCountryDatas(mContext, type);
		AreaAdapter adapter = new AreaAdapter();
		listview_data.setAdapter(adapter);
		// When the country list is missing or empty, it is reloaded, but no adapter is attached,
		// so the list keeps whatever it showed until the next tap.
		tv_country.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_vip.setVisibility(View.GONE);
				choisrType = 1;
				setView();
				if (countryVec != null && countryVec.size() > 0) {
					listview_data.setVisibility(View.VISIBLE);
					AreaAdapter adapter = new AreaAdapter();
					listview_data.setAdapter(adapter);
				} else {
					countryVec = MarketUtils.GetCountryDatas(mContext, type);
				}
			}
		});
		// Ignored until a country is picked. A cached state list is shown directly; otherwise
		// states are fetched for choiseCountry.id, and an empty or failed result hides the list.
		tv_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (choiseCountry != null) {
					layout_vip.setVisibility(View.GONE);
					choisrType = 2;
					setView();
					if (stateVec != null && stateVec.size() > 0) {
						listview_data.setVisibility(View.VISIBLE);
						AreaAdapter adapter = new AreaAdapter();
						listview_data.setAdapter(adapter);
					} else {
						if (dialog_loading != null)
							dialog_loading.create().show();

						ApiClient.getApiService().listStates(choiseCountry.id)
								.enqueue(new BaseCallback<List<State>>() {

									@Override
									protected void onSuccess(Call<Result<List<State>>> call, List<State> stateVec) {
										if (dialog_loading != null)dialog_loading.DialogStop();
										PopWindow_ChoiseArea.this.stateVec = stateVec;
										if (PopWindow_ChoiseArea.this.stateVec != null && PopWindow_ChoiseArea.this.stateVec.size() > 0) {
											listview_data.setVisibility(View.VISIBLE);
											AreaAdapter adapter = new AreaAdapter();
											listview_data.setAdapter(adapter);
										} else {
											listview_data.setVisibility(View.GONE);
										}
									}

									@Override
									protected void onFail(Call<Result<List<State>>> call, Throwable t, Response<Result<List<State>>> response) {
										if (dialog_loading != null) dialog_loading.DialogStop();
										listview_data.setVisibility(View.GONE);
									}

								});
					}
				}
			}
		});
		// Needs both a country and a state. For type 1, the upsell shows when is_vip is 0, and
		// cities are fetched by choiseState.id when none are cached.
		tv_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (choiseCountry != null && choiseState != null) {
					if (type == 1) {
						int is_vip = sp.getInt("is_vip", 0);
						if (is_vip == 0) {
							layout_vip.setVisibility(View.VISIBLE);
						} else {
							layout_vip.setVisibility(View.GONE);
						}
					} else {
						layout_vip.setVisibility(View.GONE);
					}
					choisrType = 3;
					setView();
					if (cityVec != null && cityVec.size() > 0) {
						listview_data.setVisibility(View.VISIBLE);
						AreaAdapter adapter = new AreaAdapter();
						listview_data.setAdapter(adapter);
					} else {
						if (dialog_loading != null)
							dialog_loading.create().show();

						ApiClient.getApiService().listCities(choiseState.id)
								.enqueue(new BaseCallback<List<City>>() {
									@Override
									protected void onSuccess(Call<Result<List<City>>> call, List<City> cityVec) {
										if (dialog_loading != null) dialog_loading.DialogStop();

										PopWindow_ChoiseArea.this.cityVec = cityVec;
										if (PopWindow_ChoiseArea.this.cityVec != null && PopWindow_ChoiseArea.this.cityVec.size() > 0) {
											listview_data.setVisibility(View.VISIBLE);
											AreaAdapter adapter = new AreaAdapter();
											listview_data.setAdapter(adapter);
										} else {
											listview_data.setVisibility(View.GONE);
										}

									}

									@Override
									protected void onFail(Call<Result<List<City>>> call, Throwable t, Response<Result<List<City>>> response) {
										if (dialog_loading != null) dialog_loading.DialogStop();
										listview_data.setVisibility(View.GONE);

									}
								});
					}
				}
			}
		});
		// With nothing picked at all, done returns silently. A country is always required. For
		// type 0, a state or city is required only when that level's list is loaded and non-empty;
		// for example, five loaded states and no state pick shows tip 2 and keeps the popup open.
		// For type 1, state and city may go out as null.
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (choiseCountry == null && choiseState == null
						&& choiseCity == null)
					return;
				LocationInfo info = new LocationInfo();
				if (choiseCountry == null) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.choice_location_tip_1), Toast.LENGTH_SHORT).show();
					return;
				} else
					info.country = choiseCountry;

				if (type == 0 && stateVec != null && stateVec.size() > 0
						&& choiseState == null) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.choice_location_tip_2), Toast.LENGTH_SHORT).show();
					return;
				} else
					info.state = choiseState;

				if (type == 0 && cityVec != null && cityVec.size() > 0
						&& choiseCity == null) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.choice_location_tip_3), Toast.LENGTH_SHORT).show();
					return;
				} else
					info.city = choiseCity;

				Intent intent = new Intent();
				intent.setAction("com.velberel.dating.choiselocation");
				Bundle bundle = new Bundle();
				bundle.putSerializable("locationInfo", info);
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
				// Dismissing also fires the listener that restores the window alpha.
				popupWindow.dismiss();
			}
		});
		// With Google Play support, a user with is_vpn 1 who is not verified goes to verification;
		// anyone else opens ActivityPayVIP with index 3. Without support, a plain message dialog
		// appears. The popup closes in every case.
		layout_vip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MarketUtils.CheckSupportGooglePlay(mContext)) {
					if (sp.getInt("is_vpn", 0) == 1
							&& sp.getInt("verified", 0) != 1) {
						MarketUtils.TurnToVerify(mContext);
					} else {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityPayVIP.class);
						intent.putExtra("index", 3);
						mContext.startActivity(intent);
					}
				} else {
					Dialog_Model.Builder builder_confirm = new Dialog_Model.Builder(
							mContext);
					builder_confirm.setCannel(true);
					builder_confirm
							.setMessage(mContext.getResources().getString(
									R.string.zhifu_tip));
					builder_confirm.setPositiveButton(
							mContext.getResources().getString(R.string.done),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							});
					builder_confirm.create().show();
				}
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Does nothing if the popup is already showing. Otherwise it measures the layout without
	 * limits and places the popup at x 0, with its top the measured height above the parent's
	 * screen y; a parent at y 1500 and a height of 900 give y 600.
	 */
	public void showPopupWindow(View parent) {
		if (!popupWindow.isShowing()) {
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			layout.measure(w, h);
			int height = layout.getMeasuredHeight();
			int width = layout.getMeasuredWidth();
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0,
					location[1] - height);
		}
	}

	/**
	 * Changes the alpha of the host Activity's window attributes, so 0.5 dims the whole screen
	 * behind the popup.
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) mContext).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		((Activity) mContext).getWindow().setAttributes(lp);
	}

	/**
	 * Holds no data of its own: every call reads choisrType and the outer lists, so a new instance
	 * is attached on every level switch.
	 */
	public class AreaAdapter extends BaseAdapter {
		private LayoutInflater _mInflater = LayoutInflater.from(mContext);

		public AreaAdapter() {
		}

		/**
		 * The list for the current level must be non-null when the adapter is attached.
		 */
		public int getCount() {
			if (choisrType == 1) {
				return countryVec.size();
			} else if (choisrType == 2) {
				return stateVec.size();
			} else if (choisrType == 3) {
				return cityVec.size();
			}
			return 0;
		}

		/**
		 * Returns the position itself, not the model; rows are built from the outer lists
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
							ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored.
			View _View = _mInflater.inflate(R.layout.item_area, null);
			LinearLayout layout = (LinearLayout) _View
					.findViewById(R.id.layout_item);
			TextView tv_name = (TextView) _View.findViewById(R.id.tv_name);
			if (choisrType == 1) {
				final Country model = countryVec.get(position);
				tv_name.setText(model.name);
				tv_name.setTextColor(mContext.getResources().getColor(
						R.color.textcolor_black));
				// The background is set only when this level has a pick; the row whose id matches
				// gets bg_gray.
				if (choiseCountry != null) {
					if (choiseCountry.id.equals(model.id)) {
						layout.setBackgroundColor(mContext.getResources()
								.getColor(R.color.bg_gray));
					} else {
						layout.setBackgroundColor(mContext.getResources()
								.getColor(R.color.white));
					}
				}
				// Tapping a country with a new id drops cached states and cities and both lower
				// picks, so the cached branch below runs only when the same country is tapped
				// again.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						choiseCountry = model;
						if (!tempCountryId.equals(choiseCountry.id)) {
							tempCountryId = choiseCountry.id;
							stateVec = null;
							cityVec = null;
							choiseState = null;
							choiseCity = null;
						}

						if (stateVec != null && stateVec.size() > 0) {
							choisrType = 2;
							setView();
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null)
								dialog_loading.create().show();
							ApiClient.getApiService().listStates(choiseCountry.id)
									.enqueue(new BaseCallback<List<State>>() {
										@Override
										protected void onSuccess(Call<Result<List<State>>> call, List<State> stateVec) {
											if (dialog_loading != null) dialog_loading.DialogStop();
											PopWindow_ChoiseArea.this.stateVec = stateVec;
											// Switches to the state tab even when the result is
											// empty, so the tab shows state while the list is
											// hidden.
											choisrType = 2;
											setView();
											if (PopWindow_ChoiseArea.this.stateVec != null && PopWindow_ChoiseArea.this.stateVec.size() > 0) {
												AreaAdapter adapter = new AreaAdapter();
												listview_data.setAdapter(adapter);
											} else {
												listview_data.setVisibility(View.GONE);
											}

										}

										@Override
										protected void onFail(Call<Result<List<State>>> call, Throwable t, Response<Result<List<State>>> response) {
											if (dialog_loading != null) dialog_loading.DialogStop();
											listview_data.setVisibility(View.GONE);
										}
									});
						}
					}
				});
			} else if (choisrType == 2) {
				final State model = stateVec.get(position);
				tv_name.setText(model.name);
				tv_name.setTextColor(mContext.getResources().getColor(
						R.color.textcolor_black));
				if (choiseState != null) {
					if (choiseState.id.equals(model.id)) {
						layout.setBackgroundColor(mContext.getResources()
								.getColor(R.color.bg_gray));
					} else {
						layout.setBackgroundColor(mContext.getResources()
								.getColor(R.color.white));
					}
				}
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new state id drops the cached cities and the city pick, and the upsell
						// is shown or hidden by the same VIP test as the city tab.
						choiseState = model;
						if (!tempStateId.equals(choiseState.id)) {
							tempStateId = choiseState.id;
							cityVec = null;
							choiseCity = null;
						}

						if (type == 1) {
							int is_vip = sp.getInt("is_vip", 0);
							if (is_vip == 0) {
								layout_vip.setVisibility(View.VISIBLE);
							} else {
								layout_vip.setVisibility(View.GONE);
							}
						} else {
							layout_vip.setVisibility(View.GONE);
						}
						if (cityVec != null && cityVec.size() > 0) {
							choisrType = 3;
							setView();
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null)
								dialog_loading.create().show();
							ApiClient.getApiService().listCities(choiseState.id)
									.enqueue(new BaseCallback<List<City>>() {
										@Override
										protected void onSuccess(Call<Result<List<City>>> call, List<City> cityVec) {
											if (dialog_loading != null) dialog_loading.DialogStop();
											PopWindow_ChoiseArea.this.cityVec = cityVec;
											// The level moves to cities only when some arrive;
											// otherwise it stays on states with the list hidden.
											if (PopWindow_ChoiseArea.this.cityVec != null && PopWindow_ChoiseArea.this.cityVec.size() > 0) {
												choisrType = 3;
												setView();
												AreaAdapter adapter = new AreaAdapter();
												listview_data.setAdapter(adapter);
											} else {
												listview_data.setVisibility(View.GONE);
											}
										}

										@Override
										protected void onFail(Call<Result<List<City>>> call, Throwable t, Response<Result<List<City>>> response) {
											if (dialog_loading != null) dialog_loading.DialogStop();
											listview_data.setVisibility(View.GONE);
										}

									});
						}
					}
				});
			} else if (choisrType == 3) {
				final City model = cityVec.get(position);
				tv_name.setText(model.name);
				// For type 1, cities are drawn gray while is_vip is 0 and black otherwise.
				if (type == 1) {
					int is_vip = sp.getInt("is_vip", 0);
					if (is_vip == 0) {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_gray));
					} else {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_black));
					}
				} else {
					tv_name.setTextColor(mContext.getResources().getColor(
							R.color.textcolor_black));
				}
				if (choiseCity != null) {
					if (choiseCity.id.equals(model.id)) {
						layout.setBackgroundColor(mContext.getResources()
								.getColor(R.color.bg_gray));
					} else {
						layout.setBackgroundColor(mContext.getResources()
								.getColor(R.color.white));
					}
				}
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picking a city stays on level 3 and leaves the popup open;
						// notifyDataSetChanged redraws the rows so the highlight moves to the
						// tapped city.
						if (type == 1) {
							int is_vip = sp.getInt("is_vip", 0);
							// Non-VIP users cannot pick a city here
							if (is_vip != 0) {
								choiseCity = model;
								if (!tempCityId.equals(choiseCity.id)) {
									tempCityId = choiseCity.id;
								}
								AreaAdapter.this.notifyDataSetChanged();
							}
						} else {
							choiseCity = model;
							if (!tempCityId.equals(choiseCity.id)) {
								tempCityId = choiseCity.id;
							}
							AreaAdapter.this.notifyDataSetChanged();
						}
					}
				});
			}
			// The row's click listener keeps its own final model, so taps act on the item that was
			// drawn.
			return _View;
		}
	}
}
