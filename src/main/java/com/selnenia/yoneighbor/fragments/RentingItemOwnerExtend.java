/*
 * Shows an item the owner has rented out and lets the owner choose a new return date and time,
 * then submits a rental extension request. newInstance packs the item, renter id, renter name and
 * notification id into the arguments. onCreateView binds the views, records today's date and fills
 * the screen from those arguments, fetching the renter's profile when no name was passed. Tapping
 * the return date opens a date dialog followed by a time dialog, and both write into the
 * return-date text. Tapping rent parses that text, checks that it lies in the future and posts the
 * extension; a successful result closes the screen.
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
 * Acts as its own click listener, so onClick dispatches on the view id for the rent button and the
 * return-date field.
 */
public class RentingItemOwnerExtend extends BaseFragment implements View.OnClickListener {
    private ViewPager viewPager;
    private TextView itemName, itemDescription, tillDate,fromDate, rent;
    private EditText renterName;
    private LinearLayout root;
    private OwnerItem myItem;
    /**
     * Today's year, month and day, captured in onCreateView, with the month zero-based as Calendar
     * returns it; they seed the return-date picker.
     */
    private int mYear;
    private String tillDateSt, titleSt, name;
    private int mMonth;
    private int mDay;
    /**
     * When all three are 0, the return-date click opens the picker on today; otherwise it opens on
     * the day after this date.
     */
    private int fromSelectedYear = 0;
    private int fromSelectedMonth = 0;
    private int fromSelectedDay = 0;

    /**
     * The date picked in the return-date dialog, with the month stored zero-based so the time
     * dialog can pass it straight to Calendar.set.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;
    /**
     * Epoch milliseconds of the chosen return date and time in the device time zone, written by
     * the time dialog.
     */
    private long till = 0;
    /**
     * Both ids come from the arguments, and both are sent with the extension request as strings.
     */
    private int userId, notificationId;

    private MyHttpClient myHttpClient;

    public RentingItemOwnerExtend() {
    }

    /**
     * The bundle keys used here must match the keys read back in getFragmentArguments, or the
     * fields stay at their defaults.
     */
    public static RentingItemOwnerExtend newInstance(OwnerItem myItem, int userId, String name, int notificationId) {
        RentingItemOwnerExtend fragment = new RentingItemOwnerExtend();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ItemId", myItem);
        bundle.putInt("userId", userId);
        bundle.putString("userName", name);
        bundle.putInt("id", notificationId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_renting_my_item_extend);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        itemName = (TextView) view.findViewById(R.id.item_name);
        itemDescription = (TextView) view.findViewById(R.id.item_description);
        tillDate = (TextView) view.findViewById(R.id.return_date);
        fromDate = (TextView) view.findViewById(R.id.from_return_date);
        rent = (TextView) view.findViewById(R.id.rent);
        root = (LinearLayout) view.findViewById(R.id.root);
        renterName = (EditText) view.findViewById(R.id.renter_name);

        //init date
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so no
        // adjustment is made here.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Must run after the views are looked up, because populateMyItem writes into them.
        getFragmentArguments();

        rent.setOnClickListener(this);
        tillDate.setOnClickListener(this);
        return view;
    }

    /**
     * Reads the renter id, name and notification id, then the parcelable item; the screen is
     * filled only when an item is present.
     */
    private void getFragmentArguments() {
        userId = getArguments().getInt("userId");
        name = getArguments().getString("userName");
        notificationId = getArguments().getInt("id");

        if (getArguments() != null) {
            myItem = getArguments().getParcelable("ItemId");
        }

        if (myItem != null) {
            populateMyItem(myItem, name, userId);
        }

    }

    /**
     * An empty name or description leaves the layout's default text, and the image pager gets an
     * adapter only for a non-empty image list. The renter field is locked. With no name, the
     * loading view stays up until getProfile finishes; otherwise the content is shown at once.
     */
    private void populateMyItem(OwnerItem myItem, String name, int userId) {

        if (!TextUtils.isEmpty(myItem.getName())) {
            itemName.setText(myItem.getName());
        }
        if (!TextUtils.isEmpty(myItem.getDescription())) {
            itemDescription.setText(myItem.getDescription());
        }

        if (myItem.getImages() != null && !myItem.getImages().isEmpty()) {
            viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), myItem.getImages()));
        }

        // Displays when the rental began, formatted as year-month-day and 24-hour time.
        fromDate.setText(Methods.getDate(myItem.getStartDateRental(), "yyyy-MM-dd HH:mm"));

        renterName.setText(name);
        renterName.setEnabled(false);
        if (TextUtils.isEmpty(name)){
            try {
                getProfile(userId);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            showContentView();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Rent OwnerItem
            case R.id.rent:
                // The field holds text like "year-month-day hour:minute:00"; the space becomes "T"
                // before conversion to milliseconds, and that number, as a decimal string, is what
                // rentExtend sends.
                tillDateSt = String.valueOf(Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")));
                titleSt = renterName.getText().toString();

                // Both the return date and the renter name must be non-empty, and the return time
                // must be later than now. Otherwise an error is shown under the root layout and no
                // request is made.
                if (!TextUtils.isEmpty(tillDate.getText()) && !TextUtils.isEmpty(titleSt)){
                    if (Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")) > System.currentTimeMillis()) {
                        try {
                            rentExtend(tillDateSt);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        setError(getString(R.string.dates_in_past));
                    }
                }else {
                    setError(getResources().getString(R.string.fill_all_missing_fields));
                }

                break;
            case R.id.return_date:

                if (fromSelectedYear == 0 && fromSelectedMonth == 0 && fromSelectedDay == 0) {

                    // Both branches build the same dialog and differ only in the date it opens on.
                    DatePickerDialog returnDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // The picker's month is zero-based, so it is raised by one for the
                            // displayed text and lowered again for selectedMonth; picking the
                            // third month gives 2, displays 3 and stores 2. Day and month are not
                            // zero-padded.
                            month += 1;
                            tillDate.setText(year + "-" + month + "-" + day);
                            tillDateSt = year + "-" + month + "-" + day;
                            selectedYear = year;
                            selectedMonth = month - 1;
                            selectedDay = day;
                            // The time dialog always follows a date pick, and it completes the
                            // return-date text with the time.
                            showTillTimeDialog(Parameters.TILL);
                        }
                    }, mYear, mMonth, mDay);
                    returnDateDialog.show();

                } else {

                    DatePickerDialog returnDateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            month += 1;
                            tillDate.setText(year + "-" + month + "-" + day);
                            tillDateSt = year + "-" + month + "-" + day;
                            selectedYear = year;
                            selectedMonth = month - 1;
                            selectedDay = day;
                            showTillTimeDialog(Parameters.TILL);
                        }
                    }, fromSelectedYear, fromSelectedMonth, fromSelectedDay + 1);
                    returnDateDialog.show();

                }

                break;
        }
    }

    /**
     * Opens a 24-hour time picker preset to the current time. For the TILL type it appends the
     * time to the chosen date and computes till. Hours and minutes are not zero-padded, so 9:05
     * becomes "9:5:00".
     */
    private void showTillTimeDialog(final int type) {

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                if (type == Parameters.TILL) {
                    tillDate.setText(tillDateSt + " " + selectedHour + ":" + selectedMinute + ":"+"00");
                    Calendar calendar = Calendar.getInstance();
                    // Uses the device's default time zone with seconds forced to 0, combined with
                    // the year, zero-based month and day saved by the date dialog.
                    calendar.set(selectedYear, selectedMonth, selectedDay, selectedHour,selectedMinute, 0);
                    till = calendar.getTimeInMillis();
                }

            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();

    }


    /**
     * Sends the item id, renter id, return time in milliseconds and notification id, and expects a
     * ServerResponse wrapping a Conversation. The loading view covers the request, and onFinish
     * restores the content view after every outcome.
     */
    private void rentExtend(String till) throws JSONException, UnsupportedEncodingException {

        showLoadingView();

        // Replaces the field, so onDestroy can cancel only the most recently created client.
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.OwnerItemExtendRequest(String.valueOf(myItem.getItemId()), String.valueOf(userId), till, String.valueOf(notificationId));


        Type type = new TypeToken<ServerResponse<Conversation>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Conversation>(type) {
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
            public void onServerSuccess(Conversation result, String message) {
                // The server message is shown even on success. The screen closes only when the
                // fragment is still attached and a conversation came back.
                setError(message);
                if (getActivity() != null && result != null) {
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
     * Fetches the renter's profile to fill the renter name when none was passed in. Any failure,
     * or a success with no user, closes the screen through a back press. onFinish shows the
     * content view in every case.
     */
    private void getProfile(int UserId ) throws JSONException, UnsupportedEncodingException {

        showLoadingView();

        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(1, UserId + "");

        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<User>(type) {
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
            public void onServerSuccess(User result, String message) {
                if (result != null) {
                    // Only the username is used from the profile.
                    renterName.setText(result.getUsername());
                }else {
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
     * Routes every message to the base fragment's error display, anchored to the root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns the epoch milliseconds as a decimal string;
     * an input one second after the epoch yields "1000".
     */
    private String convertToMilli(String myDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = simpleDateFormat.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime() +"";

    }

    /**
     * Cancels pending requests on the client last created by rentExtend or getProfile, so they
     * stop once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

}
