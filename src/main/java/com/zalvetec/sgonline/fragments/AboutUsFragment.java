package com.zalvetec.sgonline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AppText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "How to Play" content, loaded from the "howtoplay" app text:
 * each blank-line-separated block becomes one numbered step
 * (first line = title, remaining lines = description) that replaces
 * the static cards. The static cards return when no block is usable.
 */
public class AboutUsFragment extends Fragment {

    /** Static XML step cards that make up "Steps to Play", in display order. */
    private static final int[] STATIC_CARDS = {
            R.id.step_card_1,
            R.id.step_card_2,
            R.id.step_card_3,
            R.id.step_card_4,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about_us, container, false);
        loadAdminText(root);
        return root;
    }

    private void loadAdminText(final View root) {
        UrlFile.getInstance().getMyApi().getAppText("howtoplay").enqueue(new Callback<AppText>() {
            @Override
            public void onResponse(Call<AppText> call, Response<AppText> response) {
                // The response can arrive after the fragment is detached, and rendering then would
                // have no context to inflate with.
                if (!isAdded() || getContext() == null) {
                    return;
                }
                AppText data = response.body();
                // Only the exact status "true" replaces the cards. A failure, another status or
                // blank text leaves the static cards as they are.
                if (data != null && "true".equals(data.getStatus())) {
                    String value = data.getValue().trim();
                    if (!value.isEmpty()) {
                        render(root, value);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppText> call, Throwable t) {
            }
        });
    }

    /** Hides the static cards and renders the admin text as numbered step cards. */
    private void render(View root, String value) {
        LinearLayout container = root.findViewById(R.id.steps_dynamic);
        if (container == null) {
            return;
        }
        // Hide the static cards while the loaded text is shown.
        for (int id : STATIC_CARDS) {
            View card = root.findViewById(id);
            if (card != null) {
                card.setVisibility(View.GONE);
            }
        }
        // Cleared first so that a second render does not append duplicate steps.
        container.removeAllViews();

        // Stripping CR makes CRLF text split the same way as LF text.
        String text = value.replace("\r", "").trim();
        // Blocks are separated by a blank or whitespace-only line, e.g. "Sign up\nMake an
        // account\n\nDeposit" gives two blocks.
        String[] blocks = text.split("\\n\\s*\\n");
        int num = 0;
        for (String block : blocks) {
            String b = block.trim();
            if (b.isEmpty()) {
                continue;
            }
            // Only non-empty blocks are counted, so step numbers run 1, 2, 3 with no gaps.
            num++;
            String title;
            String body;
            String[] lines = b.split("\\n");
            // A one-line block gets a title built from num, and its line becomes the body.
            if (lines.length == 1) {
                title = "Step " + num;
                body = lines[0].trim();
            } else {
                title = lines[0].trim();
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < lines.length; i++) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(lines[i].trim());
                }
                body = sb.toString();
            }
            View row = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_howto_step, container, false);
            ((TextView) row.findViewById(R.id.step_num)).setText(String.valueOf(num));
            ((TextView) row.findViewById(R.id.step_title)).setText(title);
            TextView bodyView = row.findViewById(R.id.step_body);
            bodyView.setText(body);
            bodyView.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
            container.addView(row);
        }
        // With no usable blocks, fall back to the static cards.
        container.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
        if (num == 0) {
            for (int id : STATIC_CARDS) {
                View card = root.findViewById(id);
                if (card != null) {
                    card.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
