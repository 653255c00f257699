/*
 * Shows the owner's view of one listed item and lets the owner delete it, edit it, change its
 * status or cancel its current booking. The item id comes from the fragment arguments and is
 * fetched as soon as the views are found. A successful fetch stores the item in myItem and fills
 * the views, but only if the caller owns it; otherwise control passes to MainActivity.goToItem.
 * Menu actions and click handlers read the shared myItem, and most of them do nothing or report
 * unhandled until it is loaded. Each network call puts a new MyHttpClient in a shared field, and
 * onDestroy cancels the requests of whichever client is stored there last.
 */
package com.selnenia.yoneighbor.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.CommentsAdapter;
import com.selnenia.yoneighbor.adapters.EmptyAdapter;
import com.selnenia.yoneighbor.adapters.ImagePagerAdapter;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.Parameters;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Acts as its own click listener for four views registered in onCreateView, and onClick tells them
 * apart by view id.
 */
public class MySingleItemFragment extends BaseFragment implements View.OnClickListener{

   private RecyclerView mRecyclerView;
   /**
    * Read from the "ItemId" argument and stays 0 when no arguments were set; deleteItem uses this
    * id, while cancelBooking uses the id of the loaded item.
    */
   private int      itemId;
   private TextView title;
   private TextView itemName;
   private TextView itemDescription;
   private TextView likesNumber;
   private TextView rateNumber;
   private TextView dateFromto;
   private TextView cancelBooking;
   private TextView price;
   private ViewPager viewPager;
   private CircleImageView photo;
   /**
    * Null until a fetch succeeds while the fragment is attached, so every reader must allow for
    * the not-yet-loaded case.
    */
   private Item myItem;
   /**
    * Replaced by each request method, so only the requests of the most recent client are cancelled
    * in onDestroy.
    */
   private MyHttpClient myHttpClient;
   /**
    * Anchor view for error messages and snackbars.
    */
   private LinearLayout root;
   private RatingBar rateBar;
   private TextView tvRateCount;
   private TextView tvDeposit;
   private LinearLayout userLinear;
   private LinearLayout llDetails;

   /**
    * Stores the id under "ItemId", the same key getFragmentArguments reads; for example,
    * newInstance(42) makes the fragment fetch item 42 when its view is created.
    */
   public static MySingleItemFragment newInstance(int itemId) {
      MySingleItemFragment fragment = new MySingleItemFragment();
      Bundle args = new Bundle();
      args.putInt("ItemId", itemId);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_item, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Stays true unless edit or change_status is chosen before the item has loaded, or the id is
      // passed on to the superclass.
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.delete:
            showAlertDialog();
            break;
         case R.id.edit:
            // Editing needs the loaded Item object because goToEditItem takes the whole item, not
            // just its id.
            if (myItem != null) {
               ((MainActivity) getActivity()).goToEditItem(myItem);
            } else {
               handled = false;
            }
            break;
         case R.id.change_status:
            // Items in status 1, 15 or 28 get an error message instead of the status change
            // screen. As with edit, the event is left unhandled while the item has not loaded.
            if (myItem == null) {
               handled = false;
            } else if (myItem.getItemStatus() == Parameters.ITEM_AWAITING_VALIDATION ||
                  myItem.getItemStatus() == Parameters.ITEM_EXPIRED ||
                  myItem.getItemStatus() == Parameters.ITEM_AWAITING_REAPPROVAL ){
               setError(getResources().getString(R.string.not_allowed));

            } else {
               ((MainActivity) getActivity()).changeStatus(myItem);
            }
            break;

         default:
            handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      //inflate the loadingView and set the content view
      View view = withLoadingView(inflater, R.layout.fragment_my_single_item);
      // Without this call the options menu, and with it onCreateOptionsMenu and
      // onOptionsItemSelected, would not be used by this fragment.
      setHasOptionsMenu(true);
      mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
      viewPager = (ViewPager) view.findViewById(R.id.view_pager);
      photo = (CircleImageView) view.findViewById(R.id.image);
      title = (TextView) view.findViewById(R.id.title);
      price = (TextView) view.findViewById(R.id.price);
      itemName = (TextView) view.findViewById(R.id.item_name);
      itemDescription = (TextView) view.findViewById(R.id.item_description);
      rateNumber = (TextView) view.findViewById(R.id.number_favorites);
      likesNumber = (TextView) view.findViewById(R.id.number_likes);
      dateFromto = (TextView) view.findViewById(R.id.date_from_to);
      cancelBooking = (TextView) view.findViewById(R.id.cancel_booking);
      root = (LinearLayout) view.findViewById(R.id.root);
      userLinear=(LinearLayout) view.findViewById(R.id.user_linear);
      rateBar = (RatingBar) view.findViewById(R.id.rateBar);
      tvRateCount = (TextView) view.findViewById(R.id.rateCount);
      tvDeposit = (TextView) view.findViewById(R.id.tvDeposit);
      llDetails = (LinearLayout) view.findViewById(R.id.llDetails);

      // Description area and details block share one action: both open the full description
      // dialog.
      llDetails.setOnClickListener(this);

      // The fetch starts only after all view fields are assigned, because the response callback
      // writes into them.
      getFragmentArguments();

      itemDescription.setOnClickListener(this);
      userLinear.setOnClickListener(this);
      cancelBooking.setOnClickListener(this);

      return view;
   }

   /**
    * With no arguments itemId keeps its default of 0 and a request is still made for that id. If
    * building the request throws, the exception is only printed and showContentView is never
    * called.
    */
   private void getFragmentArguments() {
      if (getArguments() != null) {
         itemId = getArguments().getInt("ItemId");
      }
      try {
         getItemById(itemId);
      } catch (JSONException e) {
         e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
   }

   private void getItemById(int id) throws JSONException, UnsupportedEncodingException {
      // Kept in the field so onDestroy can cancel this request if the screen goes away first.
      myHttpClient = new MyHttpClient();
      RequestDataProvider dataProvider = new RequestDataProvider(getActivity());
      GetRequestModel requestModel = dataProvider.getItemByItemIDV2(id);
      // The anonymous TypeToken subclass keeps the full generic type ServerResponse<Item>, which
      // Gson needs to parse the nested item.
      Type type = new TypeToken<ServerResponse<Item>>() {
      }.getType();
      // Every failure callback shows the error and then leaves the screen, since there is no item
      // to display; the getActivity check covers a response arriving after the fragment is
      // detached.
      myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Item>(type) {
         @Override
         public void onConnectivityError(String errorMessage) {
            setError(errorMessage);
            if (getActivity() != null) {
               getActivity().onBackPressed();
            }
         }

         @Override
         public void onDataError(String errorMessage) {
            setError(errorMessage);
            if (getActivity() != null) {
               getActivity().onBackPressed();
            }
         }

         @Override
         public void onServerFailure(String errorMessage) {
            setError(errorMessage);
            if (getActivity() != null) {
               getActivity().onBackPressed();
            }
         }

         @Override
         public void onServerSuccess(Item item, String serverMessage) {
            // A null item or a detached fragment makes the response a no-op, leaving myItem
            // unchanged.
            if (item != null && getActivity() != null) {
               myItem = item;
               // Only the owner stays here and gets showContentView; anyone else is sent to the
               // normal item screen, with isOwner passed as false.
               if (myItem.isOwner()) {
                  populateItem(myItem);
                  showContentView();
               } else {
                  ((MainActivity) getActivity()).goToItem(myItem.getItemID(), myItem.getItemName(), myItem.isOwner());
               }
            }
         }
      });
   }

   /**
    * Sends the delete as a JSON body rather than as form parameters. On success it backs out of
    * the screen, and onFinish calls showContentView.
    */
   private void deleteItem(int id) throws JSONException, UnsupportedEncodingException {
      myHttpClient = new MyHttpClient();
      RequestDataProvider dataProvider = new RequestDataProvider(getActivity());
      RequestModel requestModel = dataProvider.deleteItem(id);
      Type type = new TypeToken<ServerResponse<Integer>>() {
      }.getType();
      myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
         @Override
         public void onConnectivityError(String errorMessage) {
            setError(errorMessage);
         }

         @Override
         public void onDataError(String errorMessage) {
            setError(errorMessage);
         }

         @Override
         public void onServerFailure(String errorMessage) {
            setError(errorMessage);
         }

         @Override
         public void onServerSuccess(Integer integer, String serverMessage) {
            // A successful delete leaves this screen, because the item it shows no longer exists.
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
    * Empty name, description or seller username leave whatever text the layout already holds, and
    * a null item changes nothing.
    */
   private void populateItem(Item item) {
      if (item != null) {
         if (getActivity() != null){
            ((MainActivity) getActivity()).changeToolbarName(item.getItemName());
         }

         if (!TextUtils.isEmpty(item.getItemName())) {
            itemName.setText(item.getItemName());
         }
         if (!TextUtils.isEmpty(item.getItemDescription())) {
            itemDescription.setText(item.getItemDescription());
         }
         if (!TextUtils.isEmpty(item.getSellerUsername())) {
            title.setText(item.getSellerUsername());
         }
         if (!TextUtils.isEmpty(item.getSellerImage())) {
            // The default user drawable is shown while the seller image loads and if it fails;
            // with no image URL it is set directly.
            Picasso.with(getActivity()).load(item.getSellerImage()).error(R.drawable.username).placeholder(R.drawable.username).into(photo);
         } else {
            photo.setImageResource(R.drawable.username);
         }
         // Likes count and average rating are shown as plain numbers, for example 3 and 4.5.
         likesNumber.setText(String.valueOf(item.getNumberOfLikes()));
         rateNumber.setText(String.valueOf(item.getAvgRating()));

         // The pager gets an adapter only when there are images, so an item without images shows
         // an empty pager.
         if (item.getItemImages() != null && !item.getItemImages().isEmpty()) {
            viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager(), item.getItemImages()));
         }

         // Both branches give the list a vertical LinearLayoutManager; EmptyAdapter stands in when
         // there are no comments.
         if (item.getCommentList() != null && !item.getCommentList().isEmpty()) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            CommentsAdapter adapter = new CommentsAdapter(getActivity(), item.getCommentList(), item.getItemID());
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(linearLayoutManager);
         } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            EmptyAdapter adapter = new EmptyAdapter(getActivity());
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(linearLayoutManager);
         }

         // status 14: the item is currently booked
         if (item.getItemStatus() == Parameters.ITEM_RENTED) {
            cancelBooking.setVisibility(View.VISIBLE);
            // Both dates must be non-zero to build the renter line, formatted as dd-MM-yyyy HH:mm.
            // Otherwise only the date line is hidden and the cancel button stays visible.
            if (item.getStartDateRental() != 0 && item.getEndDateRental() != 0) {
               dateFromto.setText(getResources().getString(R.string.rented_by) + " " + item.getRenteeName() + "\n" + getResources().getString(R.string.from) + ": " + Methods.getDate(item.getStartDateRental(), "dd-MM-yyyy HH:mm") + " " + getResources().getString(R.string.to) + ": " + Methods.getDate(item.getEndDateRental(), "dd-MM-yyyy HH:mm"));
            } else {
               dateFromto.setVisibility(View.GONE);
            }
         } else {
            dateFromto.setVisibility(View.GONE);
            cancelBooking.setVisibility(View.GONE);
         }

         // price type 1: priced per day, otherwise per hour
         if (item.getPriceType() == Parameters.PER_DAY) {
            // Price, symbol and unit are joined with the unit on a new line; for example, price 12
            // with symbol "$" gives "12 $" above the per-day text.
            price.setText(String.valueOf(item.getPrice()) + " " + item.getCurrencySymbol() + "\n" + getString(R.string.per_day));
         } else {
            price.setText(String.valueOf(item.getPrice()) + " " + item.getCurrencySymbol() + "\n" + getString(R.string.per_hour));
         }

         rateBar.setRating(item.getUserRating());
         // The rating count is shown in brackets, for example 7 becomes "(7)".
         tvRateCount.setText("(" + item.getCountUserRating() + ")");

         if (item.isHasDeposit()){
            tvDeposit.setVisibility(View.VISIBLE);
            // The deposit_badge_text format string is filled with the deposit amount, and the
            // badge is hidden for items without a deposit.
            tvDeposit.setText(String.format(getString(R.string.deposit_badge_text), item.getDepositAmount()));
         }else{
            tvDeposit.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Confirms before deleting; Yes deletes by the argument id and No only closes the dialog.
    */
   private void showAlertDialog() {
      final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
      alertDialog.setTitle(getResources().getString(R.string.are_you_sure_delete));
      alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            try {
               // Exceptions from building the delete request are only printed, so the user sees no
               // message.
               deleteItem(itemId);
            } catch (JSONException e) {
               e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
         }
      });
      alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      alertDialog.create();
      alertDialog.show();
   }


   /**
    * Reuses the dialog_show_renting layout to show the full description: its proceed button is
    * hidden and its title view holds the description text.
    */
   private void showDescriptionDialog(Item item) {

      final Dialog dialog = new Dialog(getActivity());
      dialog.setContentView(R.layout.dialog_show_renting);
      TextView proceed = (TextView) dialog.findViewById(R.id.proceed);
      TextView title = (TextView) dialog.findViewById(R.id.title);
      proceed.setVisibility(View.GONE);
      title.setText(item.getItemDescription());
      // A transparent window background lets the layout's own background show instead of the
      // default dialog frame.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      dialog.show();
   }

   /**
    * Routes every error message to the root layout through the BaseFragment overload.
    */
   private void setError(String errorMessage) {
      setError(root, errorMessage);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Only requests started by the client stored last are cancelled here; earlier clients were
      // already replaced in the field.
      if (myHttpClient != null) {
         myHttpClient.cancelAllRequests(true);
      }
   }

   @Override
   public void onClick(View v) {
      // The description dialog opens only once the item has loaded and has a non-null description.
      switch (v.getId()) {
         case R.id.item_description:
            if (myItem != null && myItem.getItemDescription() != null) {
               showDescriptionDialog(myItem);
            }
            break;
         case R.id.llDetails:
            if (myItem != null && myItem.getItemDescription() != null) {
               showDescriptionDialog(myItem);
            }
            break;

         case R.id.user_linear:
            ((MainActivity) getActivity()).goToProfile(myItem.getSellerID(), myItem.getItemID(), false, 0, myItem.getSellerUsername());
            break;
         case R.id.cancel_booking:
            // Asks for confirmation before cancelling the booking. Yes closes the dialog and then
            // sends the request for the loaded item's id.
            if (getActivity() != null) {
               final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
               alertDialog.setTitle(getActivity().getResources().getString(R.string.cancel_booking));
               alertDialog.setMessage(getActivity().getResources().getString(R.string.are_you_sure_you_want_to_cancel_booking));
               alertDialog.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                     try {
                        cancelBooking(myItem.getItemID());
                     } catch (JSONException e) {
                        e.printStackTrace();
                     } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                     }
                  }
               });

               alertDialog.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                  }
               });
               alertDialog.show();
            }
            break;
         default:
            break;
      }
   }


   /**
    * Sends the item id as a string. A result of 1 hides the cancel button, while any other result
    * only shows the server message; both cases show that message in a snackbar on root.
    */
   private void cancelBooking(final int itemID) throws JSONException, UnsupportedEncodingException {
      myHttpClient = new MyHttpClient();
      RequestDataProvider dataProvider = new RequestDataProvider(getActivity());
      RequestModel requestModel = dataProvider.cancelBooking(String.valueOf(itemID));
      Type type = new TypeToken<ServerResponse<Integer>>() {
      }.getType();
      myHttpClient.post(getActivity(), requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {

         @Override
         public void onConnectivityError(String errorMessage) {
            setError(errorMessage);
         }

         @Override
         public void onDataError(String errorMessage) {
            setError(errorMessage);
         }

         @Override
         public void onServerFailure(String errorMessage) {
            setError(errorMessage);
         }

         @Override
         public void onServerSuccess(Integer data, String serverMessage) {
            if (getActivity() != null) {
               // Only a value of 1 counts as a cancelled booking; for example, 0 leaves the cancel
               // button visible so the user can try again.
               if (data == 1) {
                  Snackbar.make(root, serverMessage, Snackbar.LENGTH_LONG).show();
                  cancelBooking.setVisibility(View.GONE);
               } else {
                  Snackbar.make(root, serverMessage, Snackbar.LENGTH_LONG).show();
               }
            }
         }

         @Override
         public void onFinish() {
            super.onFinish();
            // Runs in onFinish, so showContentView is called whichever callback above handled the
            // response.
            showContentView();

         }
      });
   }
}
