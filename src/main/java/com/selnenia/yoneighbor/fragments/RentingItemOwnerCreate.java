/*
 * Shows an item's name, description and images, and lets the owner pick a start and an end date
 * and time for renting it to a given user, then posts the rental to the server. `newInstance`
 * packs the item, user id and name into arguments. `onCreateView` binds the views and reads those
 * arguments to fill the screen, and may fetch the user's name first. The date and time pickers
 * write into shared selection fields and into the two date text views. Tapping rent reads those
 * text views back, checks them, and sends the request. A success response closes the screen.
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

/**
 *
 * Lets the item owner create a rental of the item for a user
 *
 */
public class RentingItemOwnerCreate extends BaseFragment implements View.OnClickListener {
    private ViewPager viewPager;
    private TextView itemName;
    private TextView itemDescription;
    private TextView rent;
    private TextView tillDate;
    private TextView fromDate;
    /**
     * Shows the renter's name and is disabled once filled. Its text is also the value checked as
     * non-empty before a rental can be sent.
     */
    private EditText renterName;
    /**
     * Each request creates a new client and stores it here, so this holds the client of the latest
     * request.
     */
    private MyHttpClient myHttpClient;
    private int userId;
    private String name;
    private LinearLayout root;
    private Item myItem;
    /**
     * Today's date from `onCreateView`, used as the initial selection of every date picker that
     * does not start from a chosen start date.
     */
    private int mDay;
    private int mYear;
    private int mMonth;
    /**
     * Holds the "year-month-day" text from the date picker until the time picker appends the time.
     * On rent it is overwritten with the millisecond value sent to the server.
     */
    private String tillDateSt;
    private String fromDateSt;
    private String titleSt;
    /**
     * Date chosen in whichever date picker was used last. The following time dialog combines it
     * with the chosen hour and minute.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * True when an existing rental is being extended. The start date then comes from the item, and
     * the check that dates lie in the future is skipped.
     */
    private boolean fromExtend;
    /**
     * All three at zero mean no start date has been chosen yet. In that case the end date picker
     * opens on today instead of near the start date.
     */
    private int fromSelectedYear = 0;
    private int fromSelectedMonth = 0;
    private int fromSelectedDay = 0;
    /**
     * Milliseconds of the chosen end and start, built by the time dialog from the local calendar.
     */
    private long till = 0;
    private long from = 0;
    /**
     * Create new instance of this class with its arguments
     *
     * @param myItem Item that displayed on this fragment
     * @param userId user id to make an action on this item
     */
    public static RentingItemOwnerCreate newInstance(Item myItem, int userId, String name) {
        RentingItemOwnerCreate fragment = new RentingItemOwnerCreate();

        Bundle args = new Bundle();
        args.putParcelable("ItemId", myItem);
        args.putInt("userId", userId);
        args.putString("userName", name);
        // The extend flag is always stored as false here, so instances made by this factory run in
        // create mode.
        args.putBoolean("EXTEND", false);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `withLoadingView` wraps the layout so that `showLoadingView` and `showContentView` can
        // switch between a loading state and the content.
        View view = withLoadingView(inflater,R.layout.fragment_renting_my_item);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        itemName = (TextView) view.findViewById(R.id.item_name);
        itemDescription = (TextView) view.findViewById(R.id.item_description);
        tillDate = (TextView) view.findViewById(R.id.return_date);
        fromDate = (TextView) view.findViewById(R.id.from_return_date);
        rent = (TextView) view.findViewById(R.id.rent);
        root = (LinearLayout) view.findViewById(R.id.root);

        renterName = (EditText) view.findViewById(R.id.renter_name);

        // Captured before the arguments are read so that the date pickers have a default date.
        final Calendar c = Calendar.getInstance();

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Must run after the views are bound, because it writes into them.
        getFragmentArguments();

        rent.setOnClickListener(this);
        tillDate.setOnClickListener(this);
        fromDate.setOnClickListener(this);


        return view;
    }

    /**
     * Reads the user id, name and extend flag, then fills the screen only when an item was passed.
     */
    private void getFragmentArguments() {
        userId = getArguments().getInt("userId");
        name = getArguments().getString("userName");
        fromExtend = getArguments().getBoolean("EXTEND");

        if (getArguments() != null)
            myItem = getArguments().getParcelable("ItemId");

        if (myItem != null) {
            populateMyItem(myItem, name, userId);
        }
    }

    /**
     * Fills the text fields and the image pager from the item, leaving any field whose value is
     * empty at its layout default. In extend mode it also fixes the start date. It ends either by
     * fetching the profile or by showing the content directly.
     */
    private void populateMyItem(Item myItem, String name, int userId) {
        if (!TextUtils.isEmpty(myItem.getItemName()))
            itemName.setText(myItem.getItemName());

        if (!TextUtils.isEmpty(myItem.getItemDescription()))
            itemDescription.setText(myItem.getItemDescription());

        // The pager gets an adapter only when the item has at least one image.
        if (myItem.getItemImages() != null && !myItem.getItemImages().isEmpty())
            viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), myItem.getItemImages()));

        // Seeding the `fromSelected` fields from the rental start makes the end date picker open
        // relative to that start rather than today.
        if (fromExtend) {
            fromDate.setText(Methods.getDate(myItem.getStartDateRental(), "yyyy-MM-dd HH:mm"));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(myItem.getStartDateRental());
            fromSelectedYear = c.get(Calendar.YEAR);
            fromSelectedMonth = c.get(Calendar.MONTH);
            fromSelectedDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // With an empty name the loading view stays up until `getProfile` finishes and fills the
        // field from the server.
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
        } else
            showContentView();
    }


    @Override
    public void onClick(View view) {
        // The rent case only works from what the two date text views show, whether they were set
        // by the pickers or in extend mode.
        switch (view.getId()) {
            case R.id.from_return_date:
                DatePickerDialog fromDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // `DatePicker` months are zero-based, so picking March gives month 2, and
                        // the displayed text uses 3.
                        int nMonth = month + 1;
                        fromDate.setText(year + "-" + nMonth + "-" + day);
                        fromDateSt = year + "-" + nMonth + "-" + day;
                        // The selection fields are set before the time dialog opens, because its
                        // callback builds the start timestamp from them.
                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = day;
                        // Recording the start date here makes a later tap on the end date open its
                        // picker near this start.
                        fromSelectedYear = year;
                        fromSelectedMonth = month;
                        fromSelectedDay = day;
                        // The time dialog appends the time to the text, so the start text ends as,
                        // for example, "Y-3-7 9:5:00".
                        showTillTimeDialog(Parameters.FROM);
                    }
                }, mYear, mMonth, mDay);
                fromDatePicker.show();
                break;
            case R.id.return_date:
                // Only the start date fields are tested, so a start date set in extend mode also
                // takes the else branch.
                if (fromSelectedYear == 0 && fromSelectedMonth == 0 && fromSelectedDay == 0){
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            int nMonth = month + 1;
                            tillDate.setText(year + "-" + nMonth + "-" + day);
                            tillDateSt = year + "-" + nMonth + "-" + day;
                            selectedYear = year;
                            selectedMonth = month;
                            selectedDay = day;
                            // Same as the start picker, but the time dialog writes into the end
                            // field and `till` instead.
                            showTillTimeDialog(Parameters.TILL);
                        }
                    }, mYear, mMonth, mDay);
                    datePickerDialog.show();
                } else {
                    // Start the end date picker on the day after the start date
                    DatePickerDialog endDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            int nMonth = month + 1;
                            tillDate.setText(year + "-" + nMonth + "-" + day);
                            tillDateSt = year + "-" + nMonth + "-" + day;
                            selectedYear = year;
                            selectedMonth = month;
                            selectedDay = day;
                            showTillTimeDialog(Parameters.TILL);
                        }
                    }, fromSelectedYear, fromSelectedMonth, fromSelectedDay + 1);
                    endDatePicker.show();
                }
                break;
            case R.id.rent:
                // Replacing the space with 'T' turns "Y-3-7 9:5:00" into "Y-3-7T9:5:00" before
                // `Methods.returnDataInMilliSec` converts it. Both values are computed before the
                // empty check.
                tillDateSt = String.valueOf(Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")));
                fromDateSt = String.valueOf(Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T")));
                titleSt = renterName.getText().toString();

                // A field still empty, or an empty renter name, stops the request and shows the
                // missing-fields error.
                if (!TextUtils.isEmpty(tillDate.getText()) && !TextUtils.isEmpty(fromDate.getText()) && !TextUtils.isEmpty(titleSt)) {
                    long startDateAll;
                    // In extend mode the stored rental start wins over the start text when
                    // comparing against the end.
                    if (fromExtend){
                        startDateAll = myItem.getStartDateRental();
                    } else
                        startDateAll = Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T"));

                    // The end must be strictly later than the start. Equal times fall to the
                    // exceed-start error.
                    if (Methods.returnDataInMilliSec(tillDate.getText().toString().replace(" ", "T")) > startDateAll) {
                        if (!fromExtend) {
                            // A new rental needs its start, as parsed from the text and as
                            // `startDateAll`, to lie after the current time. In this branch both
                            // come from the same text.
                            if (Methods.returnDataInMilliSec(fromDate.getText().toString().replace(" ", "T")) > System.currentTimeMillis()
                                    && startDateAll > System.currentTimeMillis()) {
                                try {
                                    ownerCreateItemRequest(myItem.getItemID(), fromDateSt, tillDateSt);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                setError(getString(R.string.dates_in_past));
                            }
                        } else
                            try {
                                ownerCreateItemRequest(myItem.getItemID(), fromDateSt, tillDateSt);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                    } else {
                        setError(getString(R.string.error_exceed_start_date));
                    }
                } else {
                    setError(getResources().getString(R.string.fill_all_missing_fields));
                }
                break;
        }
    }

    /**
     * Opens a 24-hour time picker set to the current time. `type` decides whether the chosen hour
     * and minute complete the end (`Parameters.TILL`) or the start (any other value).
     */
    private void showTillTimeDialog(final int type) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                if (type == Parameters.TILL) {
                    // Hour and minute are not zero-padded, so 9 and 5 give "9:5:00".
                    tillDate.setText(tillDateSt+ " " +selectedHour + ":" + selectedMinute + ":00");
                    Calendar tillTimems = Calendar.getInstance();
                    // `Calendar.set` uses the device's default time zone and the zero-based month
                    // stored by the date picker. Milliseconds keep the value they had when the
                    // calendar was created.
                    tillTimems.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
                    till = tillTimems.getTimeInMillis();
                } else {
                    fromDate.setText(fromDateSt + " " + selectedHour + ":" + selectedMinute + ":00");
                    Calendar fromTimems = Calendar.getInstance();
                    fromTimems.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
                    from = fromTimems.getTimeInMillis();
                }
            }
        }, hour, minute, true);
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /**
     *
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    private void ownerCreateItemRequest(int itemId,String from,String till) throws JSONException, UnsupportedEncodingException {
        // The loading view stays up until `onFinish` restores the content, whatever the outcome.
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = (new RequestDataProvider(getActivity()));
        // Sends the item id, the renter's user id and the two millisecond strings built in the
        // rent case.
        RequestModel requestModel = requestDataProvider.OwnerItemRequest(String.valueOf(itemId),String.valueOf(userId),from,till);
        // The anonymous `TypeToken` subclass keeps the generic type, so the handler can parse the
        // response body as a `ServerResponse` of `Conversation`.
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

            // The server message is shown even on success. The screen is closed only if the
            // activity still exists and a conversation came back.
            @Override
            public void onServerSuccess(Conversation data, String message) {
                setError(message);
                if (getActivity() != null && data != null){
                    getActivity().onBackPressed();
                }
            }

            // Runs after each outcome callback, so the content view returns even when the screen
            // is about to close.
            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
    }

    /**
     * Fetches the user's profile to fill the renter name when none was passed in. Any error leaves
     * the screen by pressing back.
     */
    private void getProfile(int userId) throws JSONException, UnsupportedEncodingException {
        showLoadingView();
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = (new RequestDataProvider(getActivity()));
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(1, "" + userId);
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

            // A success with no data also leaves the screen, because the rental cannot be created
            // without a renter name.
            @Override
            public void onServerSuccess(User data, String message) {
                if (data != null) {
                    renterName.setText(data.getUsername());
                } else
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
     * 
     * @param message : the message that displays on low layer of the page as an error
     */
    private void setError(String message) {
        setError(root, message);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns its milliseconds as a string. For example,
     * "1970-01-01 00:00:01" gives "1000". The `Locale.US` setting keeps digit parsing independent
     * of the device locale.
     */
    private String convertToMilli(String myDate){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = formatter.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "" + date.getTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling on destroy stops callbacks from the latest request from reaching views that
        // no longer exist.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

}
