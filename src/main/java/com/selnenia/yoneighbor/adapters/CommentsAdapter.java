/*
 * Binds one row per ItemComment and lets the signed-in user change their own comments. A comment
 * counts as theirs when its user id equals the "userId" string in SecurePreferences. Edit and
 * delete each go from a dialog to a RequestDataProvider request for this adapter's itemId, sent by
 * post(). Only when the server answers with success is the local list or ItemComment changed and
 * the row notified; every other outcome just shows a toast, so the list keeps matching what the
 * server accepted.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.ItemComment;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.utilities.Methods;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Lists an item's comments with their ratings. The signed-in user's own comments can be edited or
 * deleted from their row.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<ItemComment> comments;
    /**
     * The item these comments belong to; it goes into every edit and delete request.
     */
    private int itemId;

    public CommentsAdapter(Context context, ArrayList<ItemComment> comments, int itemId) {
        this.context = context;
        this.comments = comments;
        this.itemId = itemId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_comment, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ItemComment comment = comments.get(position);
        holder.name.setText(comment.getUserName());
        holder.text.setText(comment.getCommentText());
        // A comment with only a rating hides its text view instead of leaving an empty line.
        holder.text.setVisibility(TextUtils.isEmpty(comment.getCommentText()) ? View.GONE : View.VISIBLE);
        holder.rating.setRating(comment.getRating());
        // A date of 0 means no date and shows as blank instead of being passed to Methods.getDate.
        holder.date.setText(comment.getDate() != 0 ? Methods.getDate(comment.getDate(), "dd-MM-yyyy HH:mm") : "");
        if (!TextUtils.isEmpty(comment.getUserImage())) {
            Picasso.with(context).load(comment.getUserImage()).placeholder(R.drawable.username).error(R.drawable.username).into(holder.image);
        } else {
            // Set explicitly so a recycled row does not keep the previous commenter's picture.
            holder.image.setImageResource(R.drawable.username);
        }

        // A null comment user id is never treated as the user's own; for example user id "42" with
        // a stored "userId" of "42" shows the edit and delete buttons.
        boolean mine = comment.getUserID() != null
                && comment.getUserID().equals(SecurePreferences.getInstance(context).getString("userId"));
        holder.edit.setVisibility(mine ? View.VISIBLE : View.GONE);
        holder.delete.setVisibility(mine ? View.VISIBLE : View.GONE);
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is looked up by the holder's position at click time, so it is still
                // the right one after earlier rows were removed.
                showEditDialog(comments.get(holder.getAdapterPosition()));
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(comments.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    private void showEditDialog(final ItemComment comment) {
        final EditText input = new EditText(context);
        input.setId(R.id.comment);
        input.setText(comment.getCommentText());
        new AlertDialog.Builder(context)
                .setTitle(R.string.items_edit_comment)
                .setView(input)
                .setPositiveButton(R.string.items_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent exactly as typed; the local comment only changes once
                        // the server accepts it.
                        editComment(comment, input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showDeleteDialog(final ItemComment comment) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.items_delete_comment)
                .setMessage(R.string.items_delete_comment_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(comment);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void editComment(final ItemComment comment, final String text) {
        try {
            // If building the request throws, nothing is sent and the user gets no message; the
            // error only goes to the log.
            RequestModel requestModel = new RequestDataProvider(context).editComment(itemId, comment.getCommentId(), text);
            post(requestModel, new Runnable() {
                @Override
                public void run() {
                    comment.setCommentText(text);
                    // The row is found again when the answer arrives, because the list may have
                    // shifted while the request was in flight.
                    notifyItemChanged(comments.indexOf(comment));
                }
            });
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void deleteComment(final ItemComment comment) {
        try {
            RequestModel requestModel = new RequestDataProvider(context).deleteComment(itemId, comment.getCommentId());
            post(requestModel, new Runnable() {
                @Override
                public void run() {
                    // Looked up at answer time; if the comment is already gone, for example after
                    // a second delete of it, nothing changes.
                    int position = comments.indexOf(comment);
                    if (position >= 0) {
                        comments.remove(position);
                        // Example: deleting the comment at position 2 of 5 removes it, and
                        // notifyItemRemoved(2) moves the rows that were at 3 and 4 up by one.
                        notifyItemRemoved(position);
                    }
                }
            });
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request; on success runs the list change and shows the server's message.
     */
    private void post(RequestModel requestModel, final Runnable onSuccess) {
        // The anonymous subclass keeps the full generic type at run time, so the handler can read
        // "Data" as an Integer, which the callbacks here do not use.
        Type type = new TypeToken<ServerResponse<Integer>>() {
        }.getType();
        // Exactly one of the four callbacks decides the outcome, and each of them shows the
        // message it is given.
        new MyHttpClient().post(context, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Integer>(type) {
            @Override
            public void onServerSuccess(Integer data, String message) {
                // The list change runs before the toast, both on the thread the handler calls back
                // on.
                onSuccess.run();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onServerFailure(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDataError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectivityError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name, text, date, edit, delete;
        private RatingBar rating;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            text = (TextView) itemView.findViewById(R.id.comment);
            date = (TextView) itemView.findViewById(R.id.date);
            rating = (RatingBar) itemView.findViewById(R.id.rating_bar);
            edit = (TextView) itemView.findViewById(R.id.edit);
            delete = (TextView) itemView.findViewById(R.id.delete);
        }
    }
}
