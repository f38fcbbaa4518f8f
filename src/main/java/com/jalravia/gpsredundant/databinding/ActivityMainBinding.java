/*
 * Holds typed references to the views of the activity_main layout, whose root must be a
 * ScrollView. Callers get an instance from either inflate overload or from bind on a view that is
 * already inflated; inflate always ends in bind. bind looks up each child by ID and passes the
 * results to the private constructor. All fields are final, so a binding keeps pointing at the
 * same view objects for its whole life.
 */
package com.jalravia.gpsredundant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.jalravia.gpsredundant.R;

/**
 * Implements ViewBinding so that code written against any binding can reach the root view through
 * getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Declared as ScrollView because bind casts the layout root to that type; a layout with a
   * different root type fails in bind with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBatteryOptimization;

  @NonNull
  public final MaterialButton btnToggleTracking;

  @NonNull
  public final Chip chipNetworkStatus;

  @NonNull
  public final TextInputEditText etDeviceId;

  @NonNull
  public final TextInputEditText etInterval;

  @NonNull
  public final TextInputEditText etServerUrl;

  @NonNull
  public final TextView tvAccuracy;

  @NonNull
  public final TextView tvAltitude;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvCoordinates;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvRedundancyDetail;

  @NonNull
  public final TextView tvServiceStatus;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvSyncedCount;

  @NonNull
  public final View viewStatusIndicator;

  /**
   * Private, so only bind creates instances, and each argument has passed a null check before it
   * arrives here.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBatteryOptimization, @NonNull MaterialButton btnToggleTracking,
      @NonNull Chip chipNetworkStatus, @NonNull TextInputEditText etDeviceId,
      @NonNull TextInputEditText etInterval, @NonNull TextInputEditText etServerUrl,
      @NonNull TextView tvAccuracy, @NonNull TextView tvAltitude, @NonNull TextView tvBattery,
      @NonNull TextView tvCoordinates, @NonNull TextView tvPendingCount,
      @NonNull TextView tvRedundancyDetail, @NonNull TextView tvServiceStatus,
      @NonNull TextView tvSpeed, @NonNull TextView tvSyncedCount, @NonNull View viewStatusIndicator) {
    this.rootView = rootView;
    this.btnBatteryOptimization = btnBatteryOptimization;
    this.btnToggleTracking = btnToggleTracking;
    this.chipNetworkStatus = chipNetworkStatus;
    this.etDeviceId = etDeviceId;
    this.etInterval = etInterval;
    this.etServerUrl = etServerUrl;
    this.tvAccuracy = tvAccuracy;
    this.tvAltitude = tvAltitude;
    this.tvBattery = tvBattery;
    this.tvCoordinates = tvCoordinates;
    this.tvPendingCount = tvPendingCount;
    this.tvRedundancyDetail = tvRedundancyDetail;
    this.tvServiceStatus = tvServiceStatus;
    this.tvSpeed = tvSpeed;
    this.tvSyncedCount = tvSyncedCount;
    this.viewStatusIndicator = viewStatusIndicator;
  }

  /**
   * Returns the narrower ScrollView type, which Java allows for an override, so callers can use
   * scrolling methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the inflated root is not attached to anything and is left
   * for the caller to place, for example with setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when the caller asked to attach, then adds the view
    // itself. The parent is still passed so that LayoutInflater can build layout params for the
    // root. When attachToParent is true, parent must be non-null, or the addView call throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are checked in the order the fields are declared, and the method stops at the first one
   * that is missing. For example, if both tvSpeed and tvSyncedCount are absent, only tvSpeed is
   * reported.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its ID left in id.
    int id;
    // A labeled block lets any failed lookup jump straight to the error path without nesting
    // seventeen if statements.
    missingId: {
      id = R.id.btnBatteryOptimization;
      // The result type is inferred from the variable it is assigned to. A view with the right ID
      // but a different class therefore fails with ClassCastException, not with null.
      MaterialButton btnBatteryOptimization = ViewBindings.findChildViewById(rootView, id);
      if (btnBatteryOptimization == null) {
        break missingId;
      }

      id = R.id.btnToggleTracking;
      MaterialButton btnToggleTracking = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleTracking == null) {
        break missingId;
      }

      id = R.id.chipNetworkStatus;
      Chip chipNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipNetworkStatus == null) {
        break missingId;
      }

      id = R.id.etDeviceId;
      TextInputEditText etDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceId == null) {
        break missingId;
      }

      id = R.id.etInterval;
      TextInputEditText etInterval = ViewBindings.findChildViewById(rootView, id);
      if (etInterval == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.tvAccuracy;
      TextView tvAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvAccuracy == null) {
        break missingId;
      }

      id = R.id.tvAltitude;
      TextView tvAltitude = ViewBindings.findChildViewById(rootView, id);
      if (tvAltitude == null) {
        break missingId;
      }

      id = R.id.tvBattery;
      TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tvCoordinates;
      TextView tvCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvCoordinates == null) {
        break missingId;
      }

      id = R.id.tvPendingCount;
      TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingCount == null) {
        break missingId;
      }

      id = R.id.tvRedundancyDetail;
      TextView tvRedundancyDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvRedundancyDetail == null) {
        break missingId;
      }

      id = R.id.tvServiceStatus;
      TextView tvServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceStatus == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tvSyncedCount;
      TextView tvSyncedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncedCount == null) {
        break missingId;
      }

      id = R.id.viewStatusIndicator;
      // Typed only as View, so any view class that carries this ID is accepted.
      View viewStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusIndicator == null) {
        break missingId;
      }

      // The cast of the root is done only after every child lookup has succeeded.
      return new ActivityMainBinding((ScrollView) rootView, btnBatteryOptimization,
          btnToggleTracking, chipNetworkStatus, etDeviceId, etInterval, etServerUrl, tvAccuracy,
          tvAltitude, tvBattery, tvCoordinates, tvPendingCount, tvRedundancyDetail, tvServiceStatus,
          tvSpeed, tvSyncedCount, viewStatusIndicator);
    }
    // This line is reached only by a break, so id holds the first missing view. The full resource
    // name reads like "com.jalravia.gpsredundant:id/tvSpeed", which is clearer than the raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull contract of bind and of both
    // inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
