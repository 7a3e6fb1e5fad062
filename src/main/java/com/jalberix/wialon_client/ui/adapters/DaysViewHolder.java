package com.jalberix.wialon_client.ui.adapters;

import android.widget.TextView;

/**
 * Row holder of DaysAdapter.
 */
class DaysViewHolder {
    TextView textView;
}
