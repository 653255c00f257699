/*
 * Shows an item passed in the fragment arguments and lets the user pick a start and end date-time
 * for renting it, then posts a rent request to the server. onCreateView binds the views and calls
 * getFragmentArguments. That fills the item views, then either shows the content view or fetches
 * the user's name. Each date field opens a date picker, and its callback chains into
 * showTillTimeDialog. The date callback stores the picked day in selectedYear, selectedMonth and
 * selectedDay, which the time callback reads, so the date step must come before the time step. The
 * rent button turns the field texts back into milliseconds, checks them and calls
 * renteeCreateItemRequest. Every request replaces myHttpClient, and onDestroy cancels it.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.ImagePagerAdapter;
import com.selnenia.yoneighbor.models.Conversation;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class RenteeCreateRentRequestFragment extends BaseFragment implements View.OnClickListener {
    private TextView itemName;
    private TextView itemDescription;
    /**
     * fromDate is the start field and tillDate the end field; their text is the source of truth
     * when the rent button validates and converts dates.
     */
    private TextView tillDate, fromDate;
    /**
     * The date callbacks set these to the picked day as year-month-day text, which the time
     * callback then extends. The rent click overwrites them with millisecond strings, and those
     * strings are what gets sent.
     */
    private String tillDateSt, fromDateSt, titleSt;
    private TextView rent;
    private TextView tvRentingTime;
    private ViewPager viewPager;
    private EditText renterName;
    private LinearLayout root;
    private Item myItem;
    private boolean fromExtend;
    private String name;
    private int userId;
    private MyHttpClient myHttpClient;
    /**
     * mYear, mMonth and mDay hold today's date as the picker default. The selected fields hold the
     * last picked day, for whichever time dialog follows.
     */
    private int mYear, mMonth, mDay, selectedYear, selectedMonth, selectedDay;
    /**
     * All three being zero means no start day is known yet. The return-date click checks this to
     * pick its default day, and extend mode preloads them from the item.
     */
    private int fromSelectedYear = 0, fromSelectedMonth = 0, fromSelectedDay = 0;
    private int itemType;
    /**
     * Filled by the time callback from the selected day and the chosen hour and minute, in the
     * device time zone.
     */
    private long till = 0, from = 0;

    /**
     * The keys here must match the ones read in getFragmentArguments. EXTEND is put as false, so a
     * fragment built through this factory validates as a new request, including the past-date
     * check.
     */
    public static RenteeCreateRentRequestFragment newInstance(Item item, int userId, String name, int itemType) {
        RenteeCreateRentRequestFragment fragment = new RenteeCreateRentRequestFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ItemId", item);
        bundle.putInt("userId", userId);
        bundle.putString("userName", name);
        bundle.putBoolean("EXTEND", false);
        bundle.putInt("itemType", itemType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // showLoadingView and showContentView later switch this wrapped view between its loading
        // and content states.
        View view = withLoadingView(inflater, R.layout.fragment_renting_my_item);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        itemName = (TextView) view.findViewById(R.id.item_name);
        itemDescription = (TextView) view.findViewById(R.id.item_description);
        tillDate = (TextView) view.findViewById(R.id.return_date);
        fromDate = (TextView) view.findViewById(R.id.from_return_date);
        rent = (TextView) view.findViewById(R.id.rent);
        tvRentingTime = (TextView) view.findViewById(R.id.tvRentingTime);
        root = (LinearLayout) view.findViewById(R.id.root);

        renterName = (EditText) view.findViewById(R.id.renter_name);
        // Captured once per view creation, so both date pickers default to the day the screen was
        // opened.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Has to run after the views are bound, because populateMyItem writes into them. It also
        // sets itemType, which the next line reads.
        getFragmentArguments();
        // An itemType of 1 labels the period as renting time; any other value labels it as hiring
        // time.
        tvRentingTime.setText(itemType == 1 ? getString(R.string.renting_time) : getString(R.string.hiring_time));

        rent.setOnClickListener(this);
        tillDate.setOnClickListener(this);
        fromDate.setOnClickListener(this);

        return view;
    }

    /**
     * Reads back the values that newInstance stored, with the item parcelled under the key
     * "ItemId".
     */
    private void getFragmentArguments() {
        userId = getArguments().getInt("userId");
        name = getArguments().getString("userName");
        fromExtend = getArguments().getBoolean("EXTEND");
        itemType = getArguments().getInt("itemType");

        if (getArguments() != null)
            myItem = getArguments().getParcelable("ItemId");


        // Without an item nothing is filled in, and this method neither switches to the content
        // view nor starts the profile fetch.
        if (myItem != null) {
            populateMyItem(myItem, name, userId);
        }
    }


    private void populateMyItem(Item myItem, String name, int userId) {
        if (!TextUtils.isEmpty(myItem.getItemName()))
            itemName.setText(myItem.getItemName());

        if (!TextUtils.isEmpty(myItem.getItemDescription()))
            itemDescription.setText(myItem.getItemDescription());

        // The image pager is only given an adapter when the item has at least one image.
        if (myItem.getItemImages() != null && !myItem.getItemImages().isEmpty())
            viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), myItem.getItemImages()));

        // In extend mode the start field shows the item's existing rental start. The from fields
        // are filled so the return picker opens after that day instead of today.
        if (fromExtend) {
            fromDate.setText(Methods.getDate(myItem.getStartDateRental(), "yyyy-MM-dd HH:mm"));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(myItem.getStartDateRental());
            fromSelectedYear = c.get(Calendar.YEAR);
            fromSelectedMonth = c.get(Calendar.MONTH);
            fromSelectedDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // The name field is read-only. If no name was passed, getProfile fills it asynchronously
        // and the loading view stays until that request finishes; otherwise the content shows at
        // once.
        renterName.setText(name);
        renterName.setEnabled(false);
        if (TextUtils.isEmpty(name)) {
            try {
                getProfile(userId);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else showContentView();

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.from_return_date:
                // The start picker defaults to today. Its callback writes both the from fields and
                // the selected fields, because the return picker and the time dialog read them
                // separately.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // monthOfYear is zero-based, so it is shifted by one and nothing is
                        // zero-padded. For example, month 2 and day 5 produce a text ending in
                        // "-3-5".
                        fromDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        fromDateSt = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        fromSelectedYear = selectedYear = year;
                        fromSelectedMonth = selectedMonth = monthOfYear;
                        fromSelectedDay = selectedDay = dayOfMonth;
                        showTillTimeDialog(Parameters.FROM);
                    }
                }, mYear, mMonth, mDay);
                dialog.show();
                break;

            case R.id.return_date:

                // No start day has been chosen yet, so the end picker falls back to today's date.
                if (fromSelectedYear == 0 && fromSelectedMonth == 0 && fromSelectedDay == 0) {
                    DatePickerDialog returnDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            tillDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                            tillDateSt = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                            selectedYear = year;
                            selectedMonth = monthOfYear;
                            selectedDay = dayOfMonth;
                            showTillTimeDialog(Parameters.TILL);
                        }
                    }, mYear, mMonth, mDay);
                    returnDateDialog.show();
                } else {
                    // Once a start day is known, the end picker opens one day later. For example,
                    // a start on day 14 opens the picker on day 15 of the same month.
                    DatePickerDialog returnDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            tillDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                            tillDateSt = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                            selectedYear = year;
                            selectedMonth = monthOfYear;
                            selectedDay = dayOfMonth;
                            showTillTimeDialog(Parameters.TILL);
                        }
                    }, fromSelectedYear, fromSelectedMonth, fromSelectedDay + 1);
                    returnDateDialog.show();
                }
                break;

            case R.id.rent:

                // The space between date and time is replaced by "T" before the text is parsed.
                // These calls run before the empty-field check, so they also see empty texts.
                tillDateSt = String.valueOf(Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")));
                fromDateSt = String.valueOf(Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T")));
                titleSt = renterName.getText().toString();

                // The request needs both dates and a renter name; if any is missing, the user sees
                // one combined error and nothing is sent.
                if (TextUtils.isEmpty(tillDate.getText()) || TextUtils.isEmpty(fromDate.getText()) || TextUtils.isEmpty(titleSt)) {
                    setError(getResources().getString(R.string.fill_all_missing_fields));
                    return;
                }
                // In extend mode the start comes from the item's stored rental start, not from the
                // field text, so the comparison uses the actual rental start.
                long startDateMills;
                // check on time
                if (fromExtend)
                    startDateMills = myItem.getStartDateRental();
                else startDateMills = Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T"));
                // The end must be strictly later than the start; an equal or earlier end shows the
                // exceed-start-date error.
                if (Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")) > startDateMills) {
                    // Only a new request is checked against the current time. An extension skips
                    // this check, so a rental that has already begun can still be extended.
                    if (!fromExtend) {
                        // checking if the selected start date is not in the past
                        if ((Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T")) <= System.currentTimeMillis()) ||
                                (startDateMills <= System.currentTimeMillis())) {
                            setError(getString(R.string.dates_in_past));
                        } else {
                            try {
                                renteeCreateItemRequest(myItem.getItemID(), fromDateSt, tillDateSt);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            renteeCreateItemRequest(myItem.getItemID(), fromDateSt, tillDateSt);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setError(getString(R.string.error_exceed_start_date));
                }

                break;
        }
    }

    /**
     * The time dialog opens on the current hour and minute in 24-hour mode. type chooses which
     * field and which millisecond value the picked time goes into.
     */
    private void showTillTimeDialog(final int type) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                if (type == Parameters.TILL) {
                    // The text is the date string saved by the preceding date callback plus
                    // unpadded hour and minute. For example, hour 9 and minute 5 append " 9:5:00".
                    tillDate.setText(tillDateSt + " " + selectedHour + ":" + selectedMinute + ":00");
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(selectedYear, selectedMonth, selectedDay,selectedHour,selectedMinute, 0);
                    till = calendar.getTimeInMillis();
                } else {
                    fromDate.setText(fromDateSt + " " + selectedHour + ":" + selectedMinute + ":00");
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(selectedYear, selectedMonth, selectedDay,selectedHour,selectedMinute, 0);
                    from = calendar.getTimeInMillis();
                }
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /**
     * Shows the loading view, builds the rent request from the item id and the two millisecond
     * strings, and posts it as JSON. Every outcome reports its message through setError, and
     * onFinish restores the content view.
     */
    private void renteeCreateItemRequest(int itemID, String startDate, String toDate) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        // A fresh client for each request, stored in the field so onDestroy can cancel it.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.RenteeItemRequest(String.valueOf(itemID), startDate, toDate);
        // An anonymous TypeToken subclass keeps the generic ServerResponse<Conversation> type, so
        // the handler can deserialize the body.
        final Type type = new TypeToken<ServerResponse<Conversation>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Conversation>(type) {

                    @Override
                    public void onConnectivityError(String message) {
                        setError(message);
                    }

                    @Override
                    public void onDataError(String message) {
                        setError(message);
                    }

                    @Override
                    public void onServerFailure(String message) {
                        setError(message);
                    }

                    @Override
                    public void onServerSuccess(Conversation data, String message) {
                        // On success the server message is shown in the same way as errors. The
                        // screen is only left when a conversation came back and the fragment is
                        // still attached to an activity.
                        setError(message);
                        if (getActivity() != null && data != null) {
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                    }
                });
    }

    /**
     * Fetches the user's profile to fill the renter name. Any connectivity, data or server error
     * shows the message and leaves the screen, because a request cannot be made without a name.
     */
    private void getProfile(int userId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(1, userId + "");
        final Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<User>(type) {

                    @Override
                    public void onConnectivityError(String message) {
                        setError(message);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onDataError(String message) {
                        setError(message);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onServerFailure(String message) {
                        setError(message);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onServerSuccess(User data, String message) {
                        // A successful response with no user is treated like a failure and the
                        // screen is closed.
                        if (data != null) {
                            renterName.setText(data.getUsername());
                        } else {
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                    }
                });
    }

    /**
     * Routes every message to the root layout through the BaseFragment overload.
     */
    private void setError(String message) {
        setError(root, message);
    }

    /**
     * Parses text in the form "yyyy-MM-dd HH:mm:ss" as UTC and returns the epoch milliseconds as a
     * string. A parse error is only printed.
     */
    private String convertToMilli(String myDate) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = f.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d.getTime() + "";
    }

    /**
     * Cancels only the requests of the last client created, since each request replaces
     * myHttpClient.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
