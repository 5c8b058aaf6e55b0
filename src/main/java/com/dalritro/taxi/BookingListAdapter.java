/*
 * Shows each Booking in a list as a booking_card view. onCreateViewHolder inflates a card and
 * keeps the parent's Context. onBindViewHolder fills the card's date, status, addresses and
 * vehicle icon, shows or hides the amount and sets a status icon, all chosen by the booking's
 * status code. A tap on a card uses the kept Context to open BookingDetail with the booking id,
 * then finishes the hosting activity. The list is stored as passed, so an owner that changes it
 * and calls notifyDataSetChanged changes what is shown.
 */
package com.dalritro.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalritro.taxi.models.Booking;

import java.util.List;

public class BookingListAdapter extends RecyclerView.Adapter<BookingListAdapter.ViewHolder> {
    /**
     * Assigned in onCreateViewHolder, so it is null until the first card is created; the click
     * handler needs it to be an Activity because it casts it before calling finish.
     */
    Context context;
    List<Booking> bookingList;

    public BookingListAdapter(List<Booking> bookingList) {
        this.bookingList = bookingList;
    }

    @Override
    public BookingListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.booking_card, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemView);
        context = parent.getContext();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the anonymous click listener below can read this booking's id when the
        // card is tapped.
        final Booking booking = bookingList.get(position);
        String statusCode = booking.getStatusCode();
        holder.txtPickupDate.setText(booking.getBookingDate());
        holder.txtStatus.setText(booking.getStatus());
        holder.txtPickupAddress.setText(booking.getPickupFrom());
        holder.txtDropAddress.setText(booking.getDropAt());

        // The amount is shown for every status code except new, cancelled and error; for example
        // "completed" shows the cost, while "new" sets GONE so the empty row takes no space.
        if (!statusCode.equals("new") && !statusCode.equals("cancelled") && !statusCode.equals("error")) {
            holder.txtAmount.setText(booking.getCost());
            holder.txtAmount.setVisibility(View.VISIBLE);
        } else {
            holder.txtAmount.setVisibility(View.GONE);
        }

        // Each branch sets the right-hand drawable, including the clearing case, because a
        // recycled holder may still carry the cancel or check icon from the booking it showed
        // before.
        if (statusCode.equals("cancelled")) {
            holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel, 0);
        } else if (statusCode.equals("completed")) {
            holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked, 0);
        } else {
            holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        holder.txtAmount.setText(booking.getCost());

        holder.vehicleIcon.setImageResource(booking.getPreferredVehicleIcon());
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The booking id travels as the "bookingId" extra; BookingDetail is expected to
                // read it under that key.
                Intent myIntent = new Intent(context, BookingDetail.class);
                myIntent.putExtra("bookingId", booking.getBookingId());
                context.startActivity(myIntent);
                ((Activity) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return bookingList.size();
    }

    /**
     * Looks up each child view once per inflated card, so later binds reuse the references instead
     * of calling findViewById again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtPickupDate, txtPickupAddress, txtDropAddress, txtAmount, txtStatus;
        ImageView vehicleIcon;
        CardView cardView;

        public ViewHolder(View view) {
            super(view);
            vehicleIcon = view.findViewById(R.id.vehicleIcon);
            txtPickupDate = view.findViewById(R.id.bookingDate);
            txtStatus = view.findViewById(R.id.txtStatus);
            txtPickupAddress = view.findViewById(R.id.pickup);
            txtDropAddress = view.findViewById(R.id.drop);
            txtAmount = view.findViewById(R.id.amount);
            cardView = view.findViewById(R.id.cv);
        }
    }
}
