/*
 * Collects a feedback message and a contact email, with a title picked from a spinner, and sends
 * them through the Retrofit mail API, showing a progress bar while the call runs. An isRating
 * argument read in onCreate preselects a spinner entry. On submit, the code checks the network
 * first, then a non-empty message, then a non-empty and valid email. It shows a toast and stops at
 * the first check that fails. The callbacks hide the progress bar, close the dialog, and show a
 * toast on success or on a transport failure.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.mailgun.RetrofitClient;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomDialogFeedback extends DialogFragment
{
    public EditText messageField, emailField;
    public boolean isRating = false;

    public WP10ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // A missing key gives false, since getBoolean defaults to it.
            isRating = getArguments().getBoolean("isRating");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.custom_dialog_feedback, container, false);

    }


    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.wp10progressBar);
        // Stays hidden until a submit passes validation.
        progressBar.hideProgressBar();
        ImageView closeDialogButton = view.findViewById(R.id.img_close_dialog);
        messageField = view.findViewById(R.id.edittext_message);
        // This field holds the contact and is validated as an email address below.
        emailField = view.findViewById(R.id.editext_phonenumber);
        final Spinner spinnerTitle = view.findViewById(R.id.spinner_feedback_titles);
        if (isRating)
        {
            // Position 6 has to exist among the spinner's entries. The title sent later is read
            // from feedback_title_list2 at the same position, so the two lists must line up.
            spinnerTitle.setSelection(6);
        }
        // dismissAllowingStateLoss lets the close button work even after the host has saved its
        // state.
        closeDialogButton.setOnClickListener(v -> dismissAllowingStateLoss());
        view.findViewById(R.id.btn_submit).setOnClickListener(v -> {
            if (!isAdded())
            {
                return;
            }
            String message = messageField.getText().toString();
            String contact = emailField.getText().toString();
            // Read before the checks, so the title always matches the spinner position at the
            // moment of the click.
            String title = getResources().getStringArray(R.array.feedback_title_list2)[spinnerTitle.getSelectedItemPosition()];
            if (!Helper.isNetworkAvailable(getActivity()))
            {
                SweetToast.show(getActivity(), getString(R.string.no_internet_connection));
                return;
            }
            // An empty contact and an invalid contact show the same toast.
            if (message == null || message.length() == 0)
            {
                SweetToast.show(getActivity(), getString(R.string.id_enter_valid_msg_error));
            }
            else if (contact == null || contact.length() == 0)
            {
                SweetToast.show(getActivity(), getString(R.string.enter_email));
            }
            else if (!Helper.isValidEmail(contact))
            {
                SweetToast.show(getActivity(), getString(R.string.enter_email));
            }
            else
            {
                progressBar.showProgressBar();
                // The body joins the message and the title with a blank line between them; for
                // example, "Great app" with title T gives "Great app\n\nT".
                RetrofitClient.getInstance().getApi().sendMessage(contact, "support@app.example", "ScreenRecord Feedback", message + "\n\n" + title).enqueue(new Callback<ResponseBody>()
                {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                    {
                        // A dialog closed or destroyed meanwhile is detached, where dismiss and
                        // getString would throw.
                        if (!isAdded())
                        {
                            return;
                        }
                        progressBar.hideProgressBar();
                        dismiss();
                        // Only status 200 goes further; any other status closes the dialog without
                        // a toast.
                        if (response.code() == 200)
                        {
                            try
                            {
                                // The body is parsed only to check that it is JSON; a parse or
                                // read error is printed and no toast appears.
                                new JSONObject(response.body().string());
                                // isAdded is checked again because dismiss ran just before.
                                if (isAdded())
                                {
                                    SweetToast.show(getActivity(), getString(R.string.feedback_submitt_successfully));
                                }
                            }
                            catch (JSONException | IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t)
                    {
                        // A transport or conversion failure also closes the dialog before
                        // reporting, unless it is already detached, as in onResponse.
                        if (!isAdded())
                        {
                            return;
                        }
                        dismiss();
                        progressBar.hideProgressBar();
                        SweetToast.show(getActivity(), getString(R.string.failed_to_submit_feedback));

                    }
                });
            }
        });
    }
}
