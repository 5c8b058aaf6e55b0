/*
 * Shows the user's bookings one page at a time. Admins fetch /admin/bookings and others
 * /booking/list, both with limit and offset query parameters. Each response replaces the contents
 * of the bookings list that the adapter wraps. It also sets the offsets and first/last-page flags
 * that the Previous and Next buttons read before requesting another page. Empty results and every
 * error path hide the list and buttons and show the no-records text instead.
 */
package com.dalritro.taxi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalritro.taxi.models.Booking;
import com.dalritro.taxi.utils.ApiRequest;
import com.dalritro.taxi.utils.ProgressBarUtil;
import com.dalritro.taxi.utils.UserDataUtil;
import com.dalritro.taxi.utils.VolleyResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {
    ArrayList<Booking> bookings = new ArrayList<>();
    /**
     * The page size is sent as limit on every request, from the first load at offset 0 through
     * every Previous and Next click.
     */
    final int limit = 10;
    BookingListAdapter bookingListAdapter;
    RecyclerView recyclerView;
    /**
     * Both flags start true, so the buttons only show a toast until the first response reports
     * real page boundaries.
     */
    boolean isFirstPage = true;
    boolean isLastPage = true;
    boolean isAdmin;
    /**
     * These stay null until a response arrives. After that, optInt stores 0 when the server omits
     * the value or sends null.
     */
    Integer prevOffset;
    Integer nextOffset;
    Button btnPrevious, btnNext;
    TextView noRecords;
    LinearLayout buttonView;
    private Context parentContext;

    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // This needs parentContext, which onAttach sets before onCreateView runs.
        isAdmin = UserDataUtil.getUserType(parentContext).equals("admin");

        buttonView = view.findViewById(R.id.buttonView);
        noRecords = view.findViewById(R.id.no_records);

        progressBar = view.findViewById(R.id.progressBar);
        // The spinner is tinted with the primary colour by multiplying it into the indeterminate
        // drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        btnPrevious = view.findViewById(R.id.btnPrevious);
        btnNext = view.findViewById(R.id.btnNext);

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirstPage) {
                    printToast("No previous records.");
                } else {
                    // Example: on the page at offset 10 with limit 10, a server prevOffset of 0
                    // makes this request offset 0.
                    getBookingHistory(limit, prevOffset);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage) {
                    printToast("No more records.");
                } else {
                    getBookingHistory(limit, nextOffset);
                }
            }
        });

        // The adapter gets the same ArrayList that getBookingHistory clears and refills, so a
        // notifyDataSetChanged call is enough to redraw it.
        bookingListAdapter = new BookingListAdapter(bookings);
        recyclerView = view.findViewById(R.id.booking_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(parentContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(bookingListAdapter);

        // The first page is requested as soon as the view is built; the buttons only page from
        // there.
        getBookingHistory(limit, 0);

        return view;
    }

    private void getBookingHistory(int limit, int offset) {
        try {
            ProgressBarUtil.showProgressBar(parentContext, progressBar);
            // Example: an admin at offset 20 requests "/admin/bookings?limit=10&offset=20".
            String bookingsEndpoint = (isAdmin ? "/admin/bookings" : "/booking/list") + "?limit=" + limit + "&offset=" + offset;

            ApiRequest.makeGetRequest(parentContext, bookingsEndpoint, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    progressBar.setVisibility(View.GONE);
                    // A failed request shows the no-records state along with the error toast.
                    hideListOnEmpty(true);
                    Toast.makeText(parentContext, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponse(JSONObject response) {
                    ProgressBarUtil.hideProgressBar(parentContext, progressBar);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray results = data.getJSONArray("docs");

                        prevOffset = data.optInt("prevOffset");
                        nextOffset = data.optInt("nextOffset");

                        // getBoolean throws if either flag is missing, so the whole page falls
                        // into the catch below.
                        isFirstPage = data.getBoolean("isFirstPage");
                        isLastPage = data.getBoolean("isLastPage");

                        // The list is cleared before it is filled, so each response replaces the
                        // previous page instead of appending to it.
                        bookings.clear();

                        if (results.length() == 0) {
                            hideListOnEmpty(true);
                        } else {
                            hideListOnEmpty(false);
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = results.getJSONObject(i);
                                Booking booking = new Booking();
                                // The ride type and the admin flag are passed to setStatus
                                // together with the raw status.
                                boolean isRideNow = result.getString("type").equals("rideNow");
                                booking.setBookingId(result.getString("_id"));
                                // optString gives "" for a missing pickUpDate or totalPrice, while
                                // fields read with getString or getJSONObject are required and
                                // throw when absent.
                                booking.setBookingDate(result.optString("pickUpDate"));
                                booking.setStatus(result.getString("status"), isRideNow, isAdmin);
                                booking.setPickupFrom(result.getJSONObject("pickUpFrom"));
                                booking.setDropAt(result.getJSONObject("dropAt"));
                                booking.setCost(result.optString("totalPrice"));
                                booking.setPreferredVehicle(result.getString("preferredVehicle"));
                                bookings.add(booking);
                            }
                        }

                        // The adapter is notified once, after the whole page is built, rather than
                        // once per item.
                        bookingListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A parse failure partway through can leave some bookings in the list, but
                        // it is hidden along with the buttons.
                        e.printStackTrace();
                        hideListOnEmpty(true);
                        Toast.makeText(parentContext, R.string.generic_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            hideListOnEmpty(true);
            Toast.makeText(parentContext, R.string.generic_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * true hides the list and paging buttons and shows the no-records text; false does the
     * reverse.
     */
    private void hideListOnEmpty(boolean shouldHide) {
        if (shouldHide) {
            recyclerView.setVisibility(View.GONE);
            buttonView.setVisibility(View.GONE);
            noRecords.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            buttonView.setVisibility(View.VISIBLE);
            noRecords.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        this.parentContext = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void printToast(String message) {
        // Displays a short lived toast message.
        Toast.makeText(parentContext, message, Toast.LENGTH_SHORT).show();
    }
}
