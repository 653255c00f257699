/*
 * Lets an owner rent out one of their items to a given user, or extend an existing rental, by
 * picking start and return date-times and posting the new item status to the server. Arguments
 * from newInstance are read in onCreateView, which fills the item name, description, images and
 * renter name, fetching the renter's username from the server when none was passed. Each date
 * field opens a date picker followed by a time picker, and the two write the chosen values into
 * the date text views. The rent button converts those texts to milliseconds, checks them and posts
 * them; a successful status update with data closes the screen.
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
import com.selnenia.yoneighbor.models.OwnerItem;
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

/**
 * The layout must hold the views looked up in onCreateView, and clicks on the start, return and
 * rent views are routed to onClick.
 */
public class RentingMyItem extends BaseFragment implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView itemName, itemDescription, tillDate, rent, fromDate;
    private LinearLayout root;
    private EditText renterName;
    private MyHttpClient myHttpClient;
    /**
     * mYear, mMonth and mDay hold today's date as the default picker position; selected* hold the
     * date of the picker flow in progress, with a zero-based month; fromSelected* hold the start
     * date, and all three being zero means no start is known yet.
     */
    private int mYear, mMonth, mDay, selectedMonth, selectedYear, selectedDay, fromSelectedYear = 0, fromSelectedMonth = 0, fromSelectedDay = 0;
    /**
     * Epoch milliseconds written by the time picker for the return and start date-times.
     */
    private long till = 0, from = 0;
    private OwnerItem myItem;
    /**
     * notificationId comes from the "id" argument and is sent with the status request.
     */
    private int userId, notificationId;
    private String name;
    /**
     * True when an existing rental is being extended; the start then comes from the item and
     * cannot be checked against the current time.
     */
    private boolean fromExtend;
    /**
     * tillDateSt and fromDateSt first hold the "year-month-day" text built by the date pickers,
     * then are overwritten with millisecond strings when rent is clicked.
     */
    private String tillDateSt, fromDateSt, titleSt;

    /**
     * The bundle keys written here are the ones read back in getFragmentArguments; the item is
     * passed as a Parcelable under "ItemId".
     */
    public static RentingMyItem newInstance(OwnerItem model, int userId, String name, int id, boolean fromExtend) {
        RentingMyItem myFragment = new RentingMyItem();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ItemId", model);
        bundle.putInt("userId", userId);
        bundle.putString("userName", name);
        bundle.putInt("id", id);
        bundle.putBoolean("EXTEND", fromExtend);
        myFragment.setArguments(bundle);
        return myFragment;
    }

    public RentingMyItem() {
        // Empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_renting_my_item);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        itemName = (TextView) view.findViewById(R.id.item_name);
        itemDescription = (TextView) view.findViewById(R.id.item_description);
        tillDate = (TextView) view.findViewById(R.id.return_date);
        fromDate = (TextView) view.findViewById(R.id.from_return_date);
        rent = (TextView) view.findViewById(R.id.rent);
        root = (LinearLayout) view.findViewById(R.id.root);
        renterName = (EditText) view.findViewById(R.id.renter_name);
        // Today's date is only a default for the pickers and is captured once, when the view is
        // created.
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // Runs after the views are bound, because populateMyItem writes into them.
        getFragmentArguments();
        rent.setOnClickListener(this);
        tillDate.setOnClickListener(this);
        fromDate.setOnClickListener(this);
        return view;
    }

    /**
     * Reads the arguments written by newInstance and fills the screen when an item is present.
     */
    private void getFragmentArguments() {

        userId = getArguments().getInt("userId");
        name = getArguments().getString("userName");
        notificationId = getArguments().getInt("id");
        fromExtend = getArguments().getBoolean("EXTEND");
        if (getArguments() != null) {
            myItem = getArguments().getParcelable("ItemId");
        }
        if (myItem != null) {
            populateMyItem(myItem, name, userId);
        }
    }

    /**
     * Shows the item details and renter, and decides when the content view replaces the loading
     * view: straight away when a name was passed, otherwise after the profile request finishes.
     */
    private void populateMyItem(OwnerItem model, String userName, int userId) {
        if (!TextUtils.isEmpty(model.getName()))
            itemName.setText(model.getName());

        if (!TextUtils.isEmpty(model.getDescription()))
            itemDescription.setText(model.getDescription());

        // The image pager is set only when the item has at least one image.
        if (model.getImages() != null && !model.getImages().isEmpty()) {
            viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), model.getImages()));
        }

        // When extending, the existing start is shown and copied into fromSelected*, so the return
        // picker opens on the day after that start.
        if (fromExtend) {
            fromDate.setText(Methods.getDate(model.getStartDateRental(), "yyyy-MM-dd HH:mm"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(model.getStartDateRental());
            fromSelectedYear = calendar.get(Calendar.YEAR);
            fromSelectedMonth = calendar.get(Calendar.MONTH);
            fromSelectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        renterName.setText(userName);
        // The renter name is read-only, yet its text must be non-empty for rent to proceed.
        renterName.setEnabled(false);

        if (TextUtils.isEmpty(userName)) {
            try {
                getProfile(userId);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } else {
            showContentView();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.from_return_date:
                // The start picker opens on today's date and is followed by a time picker.
                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // DatePicker months are zero-based; one is added for the displayed
                                // text and taken off again for Calendar use, so picking the fourth
                                // month shows "4" and stores 3.
                                monthOfYear = monthOfYear + 1;
                                fromDate.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                                fromDateSt = year + "-" + monthOfYear + "-" + dayOfMonth;
                                // selected* are set as well, because showTillTimeDialog builds its
                                // Calendar from selected*, not from fromSelected*.
                                selectedYear = year;
                                selectedMonth = monthOfYear - 1;
                                selectedDay = dayOfMonth;
                                fromSelectedYear = year;
                                fromSelectedMonth = monthOfYear - 1;
                                fromSelectedDay = dayOfMonth;

                                showTillTimeDialog(Parameters.FROM);
                            }
                        }, mYear, mMonth, mDay);
                fromDatePickerDialog.show();
                break;

            case R.id.rent:

                // The texts are in the form "year-month-day hour:minute:00", with the space turned
                // into "T" before conversion to milliseconds; both strings are replaced by the
                // millisecond values sent to the server.
                tillDateSt = String.valueOf(Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")));
                fromDateSt = String.valueOf(Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T")));
                titleSt = renterName.getText().toString();

                // All three fields must be filled; a missing date or renter name shows the
                // missing-fields error.
                if (!TextUtils.isEmpty(tillDate.getText()) && !TextUtils.isEmpty(fromDate.getText()) && !TextUtils.isEmpty(titleSt)) {
                    long ownerItemFromDate;

                    // When extending, the start comes from the item itself, not from the text
                    // field, and is what is sent.
                    if (fromExtend) {
                        ownerItemFromDate = myItem.getStartDateRental();
                    } else {
                        ownerItemFromDate = Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T"));
                    }

                    long toDate = Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T"));

                    // The return must be strictly later than the start, so equal times are
                    // rejected with the start-date error.
                    if (toDate > ownerItemFromDate) {

                        if (!fromExtend) {
                            // Computed from the same text as ownerItemFromDate, so the two values
                            // are equal and the check below requires the new start to be later
                            // than now.
                            long fromDate1 = Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T"));

                            if (fromDate1 > System.currentTimeMillis() && ownerItemFromDate > System.currentTimeMillis()) {
                                try {
                                    rentItem(myItem.getItemId(), Parameters.RENT_ITEM, fromDateSt, tillDateSt);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                setError(getString(R.string.dates_in_past));
                            }
                        } else {
                            try {
                                // The start sent here is the item's existing start in
                                // milliseconds, taken from the item, not from the text field.
                                rentItem(myItem.getItemId(), Parameters.RENT_ITEM, String.valueOf(ownerItemFromDate), tillDateSt);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        setError(getString(R.string.error_exceed_start_date));
                    }
                } else {
                    setError(getResources().getString(R.string.fill_all_missing_fields));
                }
                break;

            case R.id.return_date:
                // Without a known start, the return picker opens on today; otherwise it opens one
                // day after the start to suggest a return after it.
                if (fromSelectedYear == 0 && fromSelectedMonth == 0 && fromSelectedDay == 0) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Unlike the start picker, this path leaves fromSelected*
                                    // unchanged, so the return picker keeps opening after the last
                                    // start.
                                    monthOfYear = monthOfYear + 1;

                                    tillDate.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                                    tillDateSt = year + "-" + monthOfYear + "-" + dayOfMonth;
                                    selectedYear = year;
                                    selectedMonth = monthOfYear - 1;
                                    selectedDay = dayOfMonth;

                                    showTillTimeDialog(Parameters.TILL);
                                }
                            }, mYear, mMonth, mDay);
                    datePickerDialog.show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    monthOfYear = monthOfYear + 1;
                                    tillDate.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                                    tillDateSt = year + "-" + monthOfYear + "-" + dayOfMonth;
                                    selectedYear = year;
                                    selectedMonth = monthOfYear - 1;
                                    selectedDay = dayOfMonth;

                                    showTillTimeDialog(Parameters.TILL);
                                }
                            }, fromSelectedYear, fromSelectedMonth, fromSelectedDay + 1);
                    datePickerDialog.show();
                }
                break;
        }
    }

    /**
     * Opens a 24-hour time picker preset to the current time; on confirmation it appends the time
     * to the date text and stores the combined moment in till or from.
     */
    private void showTillTimeDialog(final int type) {

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // type 0 sets the return date, otherwise the start date
                if (type == Parameters.TILL) {
                    // Hours and minutes are not zero-padded, so five past seven gives "7:5:00"
                    // after the date text.
                    tillDate.setText(tillDateSt + " " + selectedHour + ":" + selectedMinute + ":00");

                    Calendar calendar = Calendar.getInstance();
                    // Calendar.set uses the device's default time zone, and milliseconds are left
                    // as they were in the current time.
                    calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);

                    till = calendar.getTimeInMillis();
                } else {
                    fromDate.setText(fromDateSt + " " + selectedHour + ":" + selectedMinute + ":00");

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);

                    from = calendar.getTimeInMillis();
                }
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /**
     * Posts the new status for the item together with userId, notificationId and both dates,
     * showing the loading view until onFinish restores the content.
     */
    private void rentItem(int itemId, int status, String fromDate, String tillDate) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        // The field is replaced on each request so that onDestroy cancels the latest client.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.setItemStatus(itemId, userId, status, fromDate, tillDate, notificationId);
        // The response is parsed as a ServerResponse whose data is an Integer.
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<Integer>(type) {
                    @Override
                    public void onConnectivityError(String message) {
                        RentingMyItem.this.setError(message);
                    }

                    @Override
                    public void onDataError(String message) {
                        RentingMyItem.this.setError(message);
                    }

                    @Override
                    public void onServerFailure(String message) {
                        RentingMyItem.this.setError(message);
                    }

                    @Override
                    public void onServerSuccess(Integer dataModel, String message) {
                        // The server message is shown through setError even on success.
                        RentingMyItem.this.setError(message);
                        // The screen is closed only when a non-null data value comes back and the
                        // fragment is still attached.
                        if (getActivity() != null && dataModel != null)
                            getActivity().onBackPressed();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                    }
                });
    }

    /**
     * Fetches the renter's profile by userId when no name was passed; any error, or a success
     * without a user, shows the message if there is one and leaves the screen.
     */
    private void getProfile(int userId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        // The user id is sent as a string, together with the value 1.
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(1, "" + userId);
        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json",
                new ServerResponseHandler<User>(type) {
                    @Override
                    public void onConnectivityError(String message) {
                        RentingMyItem.this.setError(message);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onDataError(String message) {
                        RentingMyItem.this.setError(message);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onServerFailure(String message) {
                        RentingMyItem.this.setError(message);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onServerSuccess(User user, String message) {
                        if (user != null) {
                            renterName.setText(user.getUsername());
                        } else {
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The content view appears here, after the request finishes, whichever
                        // callback ran.
                        showContentView();
                    }
                });
    }

    /**
     * Shows messages inside the root layout through BaseFragment.setError.
     */
    private void setError(String message) {
        setError(root, message);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns the epoch milliseconds as a decimal string.
     */
    private String convertToMilli(String myDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "" + date.getTime();
    }

    /**
     * Cancels the requests of the last created client so that no callback reaches this fragment
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null)
            myHttpClient.cancelAllRequests(true);
    }
}
