/*
 * Shows an edit form for an existing item and sends the changes to the server. onCreateView fills
 * the title, description, price and price-unit fields from the Item passed in the arguments, loads
 * the item's big image, and starts an asynchronous category request. When that request succeeds,
 * the list shows only categories of the item's type, with the item's current subcategories
 * pre-checked, and isLoaded is set. The done menu item does nothing until isLoaded is true. After
 * that it validates the fields and the deposit, then updateItem posts the update. On success a
 * confirmation dialog closes itself after four seconds and pops the edit screens off the back
 * stack. Each request's client is kept in myHttpClient so onDestroy can cancel it.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.CategoryAdapter;
import com.selnenia.yoneighbor.models.Category;
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.models.Subcategory;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.DialogHelper;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.OnCheckBoxTouchListener;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it through newInstance. onCreateView reads its item and image path from the arguments
 * that factory sets.
 */
public class EditItemDetailsFragment extends BaseFragment implements View
        .OnClickListener {

    private EditText title;
    private EditText description;
    private EditText price;


    private ExpandableListView expandableListView;
    /**
     * List header holding every input, the spinner and the image. It scrolls with the subcategory
     * list. Its EditTexts lose focus whenever a subcategory checkbox is touched.
     */
    ViewGroup header;

    private Item mItem;
    private String bigImagePath;
    /**
     * The item's own images, passed to updateItem as they are. No code here adds or removes any.
     */
    private ArrayList<Image> mImagePaths;
    /**
     * Subcategory IDs the item already has. They are used only to pre-check matching subcategories
     * in showCategoriesList.
     */
    private ArrayList<Integer> mSubIds;
    /**
     * Every category the server returned, of all types. Set on a successful category request.
     * updateItem scans all of them for checked subcategories, but pre-checking only touches
     * categories of the item's type.
     */
    private ArrayList<Category> categories;
    private ImageView bigImage;
    private CheckBox checkBox;
    private LinearLayout root;
    private CheckBox cbDeposit;
    private RelativeLayout rlDeposit;
    private EditText etDeposit;
    private View depositSeparator;

    /**
     * Stores the item under "Item" and the image path under "BigImage". onCreateView reads them
     * back under exactly these keys, so the two must stay in sync.
     */
    public static EditItemDetailsFragment newInstance(Item myItem,
                                                      String imagePath) {
        EditItemDetailsFragment fragment = new EditItemDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Item", myItem);
        bundle.putString("BigImage", imagePath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private TextView tvCountdown;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable
                                     Bundle savedInstanceState) {
        // Inflates the layout through the base class's loading wrapper. The content is revealed by
        // showContentView in the category request's onFinish.
        View view = this.withLoadingView(inflater, R.layout.fragment_rent_out_photo);

        mItem = getArguments().getParcelable("Item");
        bigImagePath = getArguments().getString("BigImage");
        // The image list is taken once here and later sent unchanged with the update.
        mImagePaths = mItem.getItemImages();

        root = (LinearLayout) view.findViewById(R.id.root);
        expandableListView = (ExpandableListView) view.findViewById(R.id
                .elv_subcategories);

        checkBox = (CheckBox) view.findViewById(R.id.cb_subcategory);

        // Inflated with the list as parent only for layout params (attach false). addHeaderView
        // then attaches it, and its false selectable flag keeps taps on the header from acting as
        // list item clicks.
        header = (ViewGroup) inflater.inflate(R.layout.header_rent_out,
                expandableListView, false);

        expandableListView.addHeaderView(header, null, false);

        tvCountdown = (TextView) header.findViewById(R.id.tvCountdown);
        title = (EditText) header.findViewById(R.id.et_title);
        description = (EditText) header.findViewById(R.id.et_description);
        price = (EditText) header.findViewById(R.id.et_price);
        bigImage = (ImageView) header.findViewById(R.id.big_image_view);
        spinner = (Spinner) header.findViewById(R.id.spinner);
        priceDivider = header.findViewById(R.id.et_price_divider);
        tvDeposit = (TextView) header.findViewById(R.id.tvDeposit);
        cbDeposit = (CheckBox) header.findViewById(R.id.cbDeposit);
        etDeposit = (EditText) header.findViewById(R.id.etDeposit);

        rlDeposit = (RelativeLayout) header.findViewById(R.id.rlDeposit);
        depositSeparator = header.findViewById(R.id.depositSeparator);
        // The deposit row and its separator are visible only for category type 1; for any other
        // type both are GONE.
        showSecurityDeposit(mItem.getCategoryType() == 1);
        // Decimal number input with no signed flag, so a minus sign can't be typed into the price.
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        title.setText(mItem.getItemName());
        description.setText(mItem.getItemDescription());
        price.setText(mItem.getPrice());

        description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only logs focus changes, at error level; nothing else reacts to them.
                Log.e("etPrice-desc", hasFocus + "");
            }
        });

        // Shows how many of 200 characters remain. A 150-character description shows "50/200"; an
        // empty one shows "200/200".
        if (!TextUtils.isEmpty(description.getText().toString())) {
            tvCountdown.setText(String.format(Locale.US, "%d/200",
                    200 - description.getText().toString().length()));
        } else {
            tvCountdown.setText("200/200");
        }

        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // s is the whole new text, so the count is recomputed from scratch on every edit,
                // for paste and delete too.
                tvCountdown.setText(String.format(Locale.US, "%d/200", 200 - s
                        .length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        priceDivider.setVisibility(View.VISIBLE);

        // Must be set before getCategories, because the async success callback reads mSubIds to
        // pre-check subcategories.
        mSubIds = mItem.getSubcategoryID();
        try {
            // Only starts the request; the list is filled later, after onCreateView has returned.
            // Exceptions here are printed and the screen stays on its loading view.
            getCategories();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // Spinner Drop down elements
        List<String> list = new ArrayList<>();
        // The order is part of the contract: position 0 is per hour and position 1 per day, the
        // same mapping used when restoring and when saving.
        list.add(getString(R.string.per_hour));
        list.add(getString(R.string.per_day));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_price, list);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_price);

        // attaching data adapter to spinner, on the item's price type (1 per day, position 1), so
        // that saving keeps it
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(mItem.getPriceType() == Parameters.PER_DAY ? 1 : 0);
        spinner.setEnabled(true);

        // Runs after every header view is bound, because setImage draws into bigImage.
        setImage();
        return view;
    }

    /**
     * Shows or hides the deposit row and its separator together so they can't get out of step.
     */
    private void showSecurityDeposit(boolean show) {
        rlDeposit.setVisibility(show ? View.VISIBLE : View.GONE);
        depositSeparator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private View priceDivider;
    private TextView tvDeposit;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tapping the deposit label only opens an explanatory dialog; it changes no state.
        tvDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showSecurityDepositDialog(getActivity());
            }
        });

        // Registered before setChecked(true), so if the box starts unchecked the change fires this
        // listener and reveals etDeposit. The item's own deposit state isn't read, so the box
        // starts checked every time the view is created.
        cbDeposit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                etDeposit.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        cbDeposit.setChecked(true);
    }

    /**
     * Paths starting with "/storage" load as local files. Anything else goes to Picasso as a
     * string, such as a web URL.
     */
    private void setImage() {
        if (bigImagePath.startsWith("/storage")) {
            Picasso.with(getContext()).load(new File(bigImagePath)).into
                    (bigImage);
        } else {
            Picasso.with(getContext()).load(bigImagePath).into(bigImage);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_done, menu);
    }

    /**
     * Done is ignored until categories have loaded. After that, both checkFields and checkDeposit
     * must pass before updateItem runs; otherwise a toast asks to fill the fields. Returns true
     * for every menu item, so every selection is consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                if (isLoaded) {
                    if (checkFields() && checkDeposit()) {
                        if (isLoaded) {
                            try {
                                updateItem();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "" +
                                "Please fill in all the fields.", Toast
                                .LENGTH_LONG).show();
                    }
                }

                break;
        }
        return true;
    }

    private MyHttpClient myHttpClient;
    private boolean isLoaded = false;
    private Handler handler = new Handler();
    private Dialog itemCreatedDialog;

    /**
     * Resets isLoaded, then issues a GET for all categories. On success it stores them, builds the
     * list, and only then sets isLoaded. onFinish reveals the content whatever the outcome. The
     * error callbacks do nothing, so after a failure isLoaded stays false and done stays inert.
     */
    private void getCategories() throws JSONException,
            UnsupportedEncodingException {
        isLoaded = false;
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider
                (getActivity());
        GetRequestModel requestModel = requestDataProvider.getCategories();
        // The anonymous TypeToken subclass keeps the full generic type past erasure, so the
        // handler can parse the response into a list of Category.
        Type type = new TypeToken<ServerResponse<ArrayList<Category>>>() {
        }.getType();
        // The new client replaces the field, so onDestroy can cancel this request.
        myHttpClient.get(requestModel.getUrl(), requestModel.getParams(), new
                ServerResponseHandler<ArrayList<Category>>(type) {
                    @Override
                    public void onConnectivityError(String message) {

                    }

                    @Override
                    public void onDataError(String message) {

                    }

                    @Override
                    public void onServerFailure(String message) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject
                                                  errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onServerSuccess(ArrayList<Category> data,
                                                String message) {
                        categories = data;
                        // The list is built before isLoaded is set, so updateItem never runs
                        // against a null categories field.
                        showCategoriesList();

                        isLoaded = true;
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        showContentView();
                    }
                });
        // The menu is requested right away, while the request is still running. Done shows at once
        // but stays inert until isLoaded.
        setHasOptionsMenu(true);
    }

    /**
     * The isAdded guard covers a response that arrives after the fragment is detached, when
     * getActivity would be null. Example: for an item of type 1 with subcategory IDs 4 and 9, only
     * type 1 categories are listed, and subcategories 4 and 9 start checked.
     */
    private void showCategoriesList() {
        if (isAdded()) {
            ArrayList<Category> lstCategory = new ArrayList<>();
            for (Category c : categories) {
                if (c.getCategoryType() == mItem.getCategoryType()) {
                    lstCategory.add(c);
                }
            }

            for (Category c : lstCategory) {
                for (Subcategory sub : c.getSubCategory()) {
                    if (mSubIds.contains(sub.getSubcategoryID())) {
                        sub.setChecked(true);
                    }
                }
            }

            // Touching a subcategory checkbox clears focus from the header's text fields.
            CategoryAdapter mAdapter = new CategoryAdapter(getActivity(),
                    lstCategory, new OnCheckBoxTouchListener() {
                @Override
                public void onCheckboxTouch() {
                    if (header != null) {
                        Methods
                                .clearEditTextFocusInViewGroup(getActivity(),
                                        header);
                    }
                }
            });
            expandableListView.setAdapter(mAdapter);

            // Every group is expanded, so all subcategories are visible without tapping.
            for (int i = 0; i < mAdapter
                    .getGroupCount(); i++)
                expandableListView
                        .expandGroup(i);
        }
    }

    private int selectedPricePer;

    /**
     * Collects checked subcategory IDs as strings from every category and requires between one and
     * three. For example, four checked subcategories give the "up to 3" toast, and the form comes
     * back.
     */
    private void updateItem() throws JSONException,
            UnsupportedEncodingException {
        // The loading view and a hidden menu are applied before validation. Each rejecting branch
        // below must restore the content view and the menu itself.
        showLoadingView();
        setHasOptionsMenu(false);
        ArrayList<String> categoryList = new ArrayList<>();
        for (Category c : categories) {
            for (Subcategory sub : c.getSubCategory()) {
                if (sub.isChecked()) {
                    categoryList.add(String.valueOf(sub.getSubcategoryID()));
                }
            }
        }

        if (categoryList.size() == 0) {
            Toast.makeText(getActivity(), "Please fill in all the fields.",
                    Toast.LENGTH_LONG).show();
            showContentView();
            setHasOptionsMenu(true);
        } else if (categoryList.size() > 3) {
            Toast.makeText(getActivity(), "You can choose " +
                    "up to 3 categories.", Toast.LENGTH_SHORT).show();
            showContentView();
            setHasOptionsMenu(true);
        } else {
            // Maps spinner position 0 to PER_HOUR and any other position to PER_DAY, mirroring the
            // order of the list built in onCreateView.
            if (spinner.getSelectedItemPosition() == 0) {
                selectedPricePer = Parameters.PER_HOUR;
            } else {
                selectedPricePer = Parameters.PER_DAY;
            }
            myHttpClient = new MyHttpClient();
            // 120000 ms, a two-minute timeout for this post.
            myHttpClient.setTimeout(120000);
            RequestDataProvider requestDataProvider = new RequestDataProvider
                    (getActivity());
            // The price text is parsed as a double. The deposit goes as raw text together with the
            // checkbox state, whatever the category type.
            GetRequestModel requestModel = requestDataProvider.updateItem(
                    title.getText().toString(),
                    mItem.getItemID(),
                    description.getText().toString(),
                    categoryList,
                    mImagePaths,
                    Double.parseDouble(price.getText()
                            .toString()), selectedPricePer, etDeposit.getText().toString(), cbDeposit.isChecked());
            Type type = new TypeToken<ServerResponse<Notification>>() {
            }.getType();
            myHttpClient.post(requestModel.getUrl(), requestModel.getParams(),
                    new ServerResponseHandler<Notification>(type) {

                        // Each error path shows the message over root, restores the menu while
                        // still attached, and returns to the content view.
                        @Override
                        public void onConnectivityError(String message) {
                            setError(message);
                            if (getActivity() != null) {
                                setHasOptionsMenu(true);
                            }
                            showContentView();
                        }

                        @Override
                        public void onDataError(String message) {
                            setError(message);
                            if (getActivity() != null) {
                                setHasOptionsMenu(true);
                            }
                            showContentView();
                        }

                        @Override
                        public void onServerFailure(String message) {
                            setError(message);
                            if (getActivity() != null) {
                                setHasOptionsMenu(true);
                            }
                            showContentView();
                        }

                        // Success leaves the loading view in place behind the dialog. Closing the
                        // dialog then leaves this screen through the back stack.
                        @Override
                        public void onServerSuccess(Notification data,
                                                    String message) {
                            if (getActivity() != null) {
                                showItemCreatedDialog();
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * Routes errors to the base class, anchored on the root layout.
     */
    private void setError(String message) {
        setError(root, message);
    }

    @Override
    public void onClick(View view) {

    }


    /**
     * Only checks for non-empty text; a price of only a decimal point counts as empty. The
     * category count is checked later, in updateItem.
     */
    private boolean checkFields() {
        return !TextUtils.isEmpty(title.getText().toString()) &&
                !TextUtils.isEmpty(description.getText().toString()) &&
                !TextUtils.isEmpty(price.getText().toString().replace(".", ""));
    }

    /**
     * Passes for category type 2, when the deposit box is unchecked, or when the deposit text is
     * not empty. Example: type 1 with the box checked and an empty amount returns false, so done
     * shows the fill-in toast.
     */
    private boolean checkDeposit() {
        return mItem.getCategoryType() == 2 || (!cbDeposit.isChecked() || !TextUtils.isEmpty(etDeposit.getText().toString()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // true lets requests already running be interrupted. The field holds only the most
        // recently created client.
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }

    /**
     * Dismissing here also fires the dialog's dismiss listener, so the auto-close leaves the
     * screen the same way a user tap does.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (itemCreatedDialog != null) {
                itemCreatedDialog.dismiss();
            }
        }
    };

    /**
     * Shows the "being reviewed" message in the dialog_verify_email layout. The dialog closes on
     * an outside touch or after four seconds. On dismiss it pops the "EDIT ITEM" and "EDIT ITEMS"
     * back stack entries inclusively. If popping throws IllegalStateException, it finishes the
     * activity and starts MainActivity instead.
     */
    private void showItemCreatedDialog() {
        itemCreatedDialog = new Dialog(getActivity());
        itemCreatedDialog.setContentView(R.layout.dialog_verify_email);
        itemCreatedDialog.setCanceledOnTouchOutside(true);
        try {
            itemCreatedDialog.setOnDismissListener(new DialogInterface
                    .OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getActivity() != null) {
                        try {
                            FragmentManager fm = getActivity()
                                    .getSupportFragmentManager();
                            if (fm != null) {
                                fm.popBackStack("EDIT ITEM",
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fm.popBackStack("EDIT ITEMS",
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            if (getActivity() != null) {
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), MainActivity
                                        .class);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        TextView titleTextView = (TextView) itemCreatedDialog.findViewById(R.id
                .text_view);
        titleTextView.setText(getString(R.string.item_being_reviewed));

        // A transparent window background lets the layout's own background and shape show, without
        // the default dialog frame.
        itemCreatedDialog.getWindow().setBackgroundDrawable(new ColorDrawable
                (Color.TRANSPARENT));
        itemCreatedDialog.show();

        // Schedules the auto-dismiss on the main-thread handler. The runnable reads
        // itemCreatedDialog when it runs, so it acts on the most recent dialog.
        handler.postDelayed(runnable, 4000);
    }
}
