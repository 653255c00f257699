/*
 * Builds a form for renting out an item or a service, using photo paths taken from MainActivity,
 * and posts it to the server. onCreateView puts the form into the header of an ExpandableListView
 * and requests categories. When they arrive, a dialog that can't be cancelled asks whether this is
 * an item or a service; the choice sets itemType, shows or hides the deposit row, and fills the
 * list with matching categories. The Done menu item runs validateFields, which also collects the
 * checked subcategory IDs, and then insertItem posts everything. On success a dialog shows
 * briefly, and dismissing it navigates to MyItemsFragment.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
import com.selnenia.yoneighbor.models.Favorites;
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

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RentOutPhotoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used by the countdown as LIMIT_DESC minus the current description length, so 150 typed
     * characters show "50/200".
     */
    private static final int LIMIT_DESC = 200;

    private EditText title, description, etDeposit;
    private TextView tvCountdown, tvDeposit;
    private CheckBox cbDeposit;
    private ExpandableListView expandableListView;
    /**
     * Replaced in onCreate by MainActivity's list; every entry becomes a File in imagesList, and
     * the first entry is decoded for bigImage.
     */
    private ArrayList<String> mPathList = new ArrayList<>();
    /**
     * Built in onCreateView with one entry per path, in the same order as mPathList.
     */
    private ArrayList<File> imagesList;
    private ImageView bigImage;
    private EditText price;
    private Spinner spinner;
    private MyHttpClient myHttpClient;
    private LinearLayout root;
    private RelativeLayout rlDeposit;
    private View depositSeparator;
    private ViewGroup header;
    private Dialog itemCreatedDialog;
    /**
     * Set to 1 for an item or 2 for a service by the type dialog; displayCategoryList filters on
     * it and checkDeposit skips the deposit rule only for 2, so the default 0 still requires a
     * deposit.
     */
    private int itemType;
    /**
     * Chosen in insertItem from the spinner position just before the request is built.
     */
    private int selectedPricePer;

    public static RentOutPhotoFragment newInstance() {

        return new RentOutPhotoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the path list is in place before imagesList is
        // built from it.
        mPathList = ((MainActivity) getActivity()).getPathList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading state shown here is cleared by showContentView when the category request
        // finishes.
        View view = withLoadingView(inflater, R.layout.fragment_rent_out_photo);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        expandableListView = (ExpandableListView) view.findViewById(R.id.elv_subcategories);
        // Inflating with the list as parent but without attaching gives the header proper layout
        // params; it is then added as a non-selectable header so the form scrolls with the
        // category groups.
        header = (ViewGroup) inflater.inflate(R.layout.header_rent_out, expandableListView, false);
        expandableListView.addHeaderView(header, null, false);
        title = (EditText) header.findViewById(R.id.et_title);
        tvCountdown = (TextView) header.findViewById(R.id.tvCountdown);
        description = (EditText) header.findViewById(R.id.et_description);
        price = (EditText) header.findViewById(R.id.et_price);
        bigImage = (ImageView) header.findViewById(R.id.big_image_view);
        spinner = (Spinner) header.findViewById(R.id.spinner);
        // Order matters: insertItem maps position 0 to PER_HOUR and any other position to PER_DAY.
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.per_hour));
        list.add(getString(R.string.per_day));
        tvDeposit = (TextView) header.findViewById(R.id.tvDeposit);
        cbDeposit = (CheckBox) header.findViewById(R.id.cbDeposit);
        etDeposit = (EditText) header.findViewById(R.id.etDeposit);
        rlDeposit = (RelativeLayout) header.findViewById(R.id.rlDeposit);
        depositSeparator = header.findViewById(R.id.depositSeparator);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_price_arrow, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_price);
        spinner.setAdapter(dataAdapter);
        root = (LinearLayout) view.findViewById(R.id.root);
        // Digits with the decimal flag allow a lone "." to be typed, which checkFields treats as
        // empty.
        price.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        // A non-empty description shows the remaining count, e.g. 30 characters gives "170/200";
        // otherwise the counter starts full.
        if (!TextUtils.isEmpty(description.getText().toString())) {
            tvCountdown.setText(String.format(Locale.US, "%d/200", LIMIT_DESC - description.getText().toString().length()));
        } else {
            tvCountdown.setText("200/200");
        }
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // s is the whole new text, so the count is right wherever the edit happens,
                // including pastes and deletions.
                tvCountdown.setText(String.format(Locale.US, "%d/200", LIMIT_DESC - s.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Only building the request can throw here; the trace is printed, and no type dialog
        // appears, because showUploadDialog is reached only from the success callback.
        try {
            getCategories();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        imagesList = new ArrayList<>();
        // new File(path) throws only for a null path, in which case null is added, so imagesList
        // keeps the same size and order as mPathList.
        for (String path : mPathList) {
            File file = null;
            try {
                file = new File(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            imagesList.add(file);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showSecurityDepositDialog(getActivity());
            }
        });

        // This listener shows or hides only the amount field; the whole deposit row is handled by
        // showSecurityDeposit.
        cbDeposit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                etDeposit.setVisibility(b ? View.VISIBLE: View.GONE);
            }
        });
        // Set after the listener is attached, so if the box starts unchecked the listener runs and
        // reveals etDeposit; a deposit is thus required by default.
        cbDeposit.setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_done, menu);
    }

    /**
     * Returns true for every item, but only action_done acts; if validation fails a toast is shown
     * and nothing is sent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_done:
                if(validateFields()) {
                    try {
                        insertItem();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called from the type dialog: hidden for services, shown for items, matching checkDeposit,
     * which ignores the deposit when itemType is 2.
     */
    private void showSecurityDeposit(boolean security) {
        rlDeposit.setVisibility(security ? View.VISIBLE :View.GONE);
        depositSeparator.setVisibility(security ? View.VISIBLE :View.GONE);
    }

    /**
     * setHasOptionsMenu(true) runs right after the request is queued, so Done appears before
     * categories arrive; pressing it then fails checkSubCategories, because categories is still
     * empty.
     */
    private void getCategories() throws JSONException, UnsupportedEncodingException {
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        GetRequestModel requestModel = requestDataProvider.getCategories();
        Type type = new TypeToken<ServerResponse<ArrayList<Category>>>() {
        }.getType();
        // The error callbacks do nothing, but onFinish runs for every outcome and calls
        // showContentView, so the loading view never stays up.
        myHttpClient.get(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<ArrayList<Category>>(type) {

            @Override
            public void onConnectivityError(String errorResponse) {

            }

            @Override
            public void onDataError(String errorResponse) {

            }

            @Override
            public void onServerFailure(String errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onServerSuccess(ArrayList<Category> categories, String successResponse) {
                // The same Category objects go to the adapter and are later read by
                // checkSubCategories, so the checkboxes and validation share subcategory state.
                RentOutPhotoFragment.this.categories = categories;
                showUploadDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showContentView();
            }
        });
        setHasOptionsMenu(true);
    }

    /**
     * Holds every category from the server; displayCategoryList shows only those of the chosen
     * type.
     */
    ArrayList<Category> categories = new ArrayList<>();
    /**
     * Rebuilt by checkSubCategories as string IDs of the checked subcategories, then sent by
     * insertItem.
     */
    ArrayList<String> categoryList = new ArrayList<>();

    private void showUploadDialog() {
        // Returns early if the response comes after the fragment is detached, since the dialog
        // needs the activity, or if no categories came back, leaving nothing to choose.
        if (!isAdded() || categories.size() < 1)
            return;

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_service_item);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancellable, so one of the two options must be picked and itemType is always set
        // before the form is used.
        dialog.setCancelable(false);
        TextView tvService = (TextView) dialog.findViewById(R.id.tvService);
        TextView tvItem = (TextView) dialog.findViewById(R.id.tvItem);

        tvService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecurityDeposit(false);
                itemType = 2;
                displayCategoryList(2);
                dialog.dismiss();
            }
        });

        tvItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecurityDeposit(true);
                itemType = 1;
                displayCategoryList(1);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Keeps only categories whose type equals the argument; e.g. 1 keeps item categories, and
     * every group is then expanded so all subcategories are visible.
     */
    private void displayCategoryList(int type) {
        ArrayList<Category> lstCategory = new ArrayList<>();
        for (Category c: categories) {
            if (c.getCategoryType() == type) {
                lstCategory.add(c);
            }
        }

        CategoryAdapter mAdapter = new CategoryAdapter(getActivity(), lstCategory, new OnCheckBoxTouchListener() {
            @Override
            public void onCheckboxTouch() {
                if (header != null) {
                    Methods.clearEditTextFocusInViewGroup(getActivity(), header);
                }
            }
        });
        expandableListView.setAdapter(mAdapter);
        for(int i=0; i < mAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
        // Shows the first selected photo in the large preview if it can be decoded.
        if (Methods.getBitmapFromPath(mPathList.get(0)) != null) {
            bigImage.setImageBitmap(Methods.getBitmapFromPath(mPathList.get(0)));
        }
    }

    /**
     * Hiding the menu blocks a second submit while the post is pending; each error callback shows
     * it again, while success leads away from this screen instead.
     */
    private void insertItem() throws JSONException, UnsupportedEncodingException {
        setHasOptionsMenu(false);
        loadingView.setLoading(true);
        showLoadingView();
        myHttpClient = new MyHttpClient();
        // 30 * 1000 * 4 evaluates to 120000 and is set before the post, whose body carries every
        // file in imagesList.
        myHttpClient.setTimeout(30 * 1000 * 4);
        // Position 0 is "per hour", so any other position means per day.
        if (spinner.getSelectedItemPosition() == 0) {
            selectedPricePer = Parameters.PER_HOUR;
        } else selectedPricePer = Parameters.PER_DAY;

        RequestDataProvider requestDataProvider = new RequestDataProvider(getActivity());
        // The price is parsed only after checkFields has confirmed it holds more than a decimal
        // point. The field accepts decimal numbers only.
        GetRequestModel requestModel = requestDataProvider.insertItem(
                title.getText().toString(), Double.parseDouble(price.getText().toString()), description.getText().toString(),
                "", categoryList, 5, imagesList, "", "", "", selectedPricePer, etDeposit.getText().toString(), cbDeposit.isChecked());
        // The parsed Favorites result isn't read; success alone triggers the confirmation dialog.
        Type type = new TypeToken<ServerResponse<Favorites>>() {
        }.getType();
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Favorites>(type) {
            @Override
            public void onConnectivityError(String errorResponse) {
                // Callbacks can arrive after the fragment is detached; the null check keeps them
                // from touching views or menus then.
                if(getActivity() != null) {
                    setError(root, errorResponse);
                    setHasOptionsMenu(true);
                    showContentView();
                }
            }

            @Override
            public void onDataError(String errorResponse) {
                if(getActivity() != null) {
                    setError(root, errorResponse);
                    setHasOptionsMenu(true);
                    showContentView();
                }
            }

            @Override
            public void onServerFailure(String errorResponse) {
                if(getActivity() != null) {
                    setError(root, errorResponse);
                    setHasOptionsMenu(true);
                    showContentView();
                }
            }

            @Override
            public void onServerSuccess(Favorites dataModel, String successResponse) {
                if(getActivity() != null) {
                    showItemCreatedDialog();
                }
            }

            // Unlike getCategories, onFinish doesn't call showContentView here, so on success the
            // loading view stays until navigation.
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure; checkSubCategories must run before the
     * size check because it rebuilds categoryList, e.g. four checked subcategories give the "up to
     * 3" toast.
     */
    private boolean validateFields() {
        boolean bool = false;
        if (!checkFields()) {
            Toast.makeText(getActivity(), "Please fill in all the fields.", Toast.LENGTH_LONG).show();
        } else if (!checkDeposit()) {
            Toast.makeText(getActivity(), "Please fill in all the fields.", Toast.LENGTH_LONG).show();
        } else if (!checkSubCategories()) {
            Toast.makeText(getActivity(), "Please fill in all the fields.", Toast.LENGTH_LONG).show();
        } else if (categoryList.size() > 3) {
            Toast.makeText(getActivity(), "You can choose up to 3 categories.", Toast.LENGTH_SHORT).show();
        } else {
            bool = true;
        }
        return bool;
    }

    private boolean checkDeposit() {
        // Passes for a service, for an unchecked deposit box, or for a non-empty amount; an item
        // with the box checked and an empty amount fails.
        return itemType == 2 || (!cbDeposit.isChecked() || !TextUtils.isEmpty(etDeposit.getText().toString()));
    }

    private boolean checkFields() {
        // Stripping every "." makes "." or ".." count as empty, while "5." passes.
        return !TextUtils.isEmpty(title.getText().toString()) && !TextUtils.isEmpty(description.getText().toString())
                && !TextUtils.isEmpty(price.getText().toString().replace(".", ""));
    }

    /**
     * Cleared first so a subcategory unchecked since the last attempt is dropped; every category
     * is scanned, not just the displayed type, and an empty result also returns to the content
     * view.
     */
    private boolean checkSubCategories() {
        categoryList.clear();
        boolean bool = true;
        for (Category c: categories) {
            for (Subcategory sub: c.getSubCategory()) {
                if (sub.isChecked()) {
                    categoryList.add(String.valueOf(sub.getSubcategoryID()));
                }
            }
        }
        if (categoryList.size() == 0) {
            showContentView();
            bool = false;
        }
        return bool;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Created with the fragment, so it posts to the main thread where the dialog was shown; the
     * runnable's dismissal fires the same navigation as a manual dismiss.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (itemCreatedDialog != null) {
                itemCreatedDialog.dismiss();
            }
        }
    };

    private void showItemCreatedDialog() {
        // Cancelling on an outside touch lets the user skip the wait, and it goes through the same
        // dismiss listener as the timed dismissal.
        itemCreatedDialog = new Dialog(getActivity());
        itemCreatedDialog.setContentView(R.layout.dialog_verify_email);
        itemCreatedDialog.setCanceledOnTouchOutside(true);
        try{
            itemCreatedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        if(fm != null) {
                            try {
                                // Pops the back stack down to and including the entry named "RENT
                                // OUT", then swaps MyItemsFragment into the frame;
                                // commitAllowingStateLoss lets this run even after state is saved.
                                fm.popBackStack("RENT OUT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fm.popBackStack("RENT OUT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                if(getActivity() != null) {
                                    ((MainActivity) getActivity()).changeToolbarName(getString(R.string.my_items_string));
                                }
                                fm.beginTransaction().replace(R.id.frame, new MyItemsFragment())
                                        .commitAllowingStateLoss();
                            } catch (IllegalStateException e) {
                                // If navigation throws, the activity is finished and a fresh
                                // MainActivity is started so the user still leaves this form.
                                e.printStackTrace();
                                if(getActivity() != null) {
                                    getActivity().finish();
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            // Starting MainActivity with CLEAR_TASK and NEW_TASK replaces the whole task with a
            // fresh main screen.
            if(getActivity() != null) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        TextView titleTextView = (TextView) itemCreatedDialog.findViewById(R.id.text_view);
        titleTextView.setText(getString(R.string.item_being_reviewed));
        itemCreatedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemCreatedDialog.show();
        // 4 * 1000 milliseconds dismisses the dialog four seconds after it appears.
        handler.postDelayed(runnable, 4 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling pending requests keeps their callbacks from firing after destruction.
        if(myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
        // Removing the runnable stops a late dismissal from starting navigation once the fragment
        // is gone.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
