package com.midarex.screenrecorder.activity.live_twitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.LiveTwitchHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.Game;
import com.midarex.screenrecorder.view.SweetToast;

import java.util.ArrayList;
import java.util.List;

/** Searches Twitch's games; the one picked is handed back through LiveTwitchHelper. */
public class LiveTwitchGameListActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText searchEditText;
    public ImageView searchButton, closeButton;
    public RecyclerView recyclerView;
    public ProgressBar progressView;
    public final List<Game> games = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_twitch_game_list);
        searchEditText = findViewById(R.id.id_live_twitch_game_list_search_edit_text);
        searchButton = findViewById(R.id.id_live_twitch_game_list_search_image_view);
        closeButton = findViewById(R.id.id_live_twitch_game_list_close_image_view);
        progressView = findViewById(R.id.id_live_twitch_game_list_progress_view);
        recyclerView = findViewById(R.id.id_live_twitch_game_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new GameAdapter());
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search();
            return true;
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_live_twitch_game_list_search_image_view) {
            search();
        } else if (v.getId() == R.id.id_live_twitch_game_list_close_image_view) {
            finish();
        }
    }

    public void search() {
        String query = searchEditText.getText().toString().trim();
        if (query.isEmpty()) return;
        LiveTwitchHelper.getInstance().loadGames(query, new LiveTwitchHelper.OnGameListListener() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onGamesLoaded(List<Game> list) {
                progressView.setVisibility(View.GONE);
                games.clear();
                if (list != null) games.addAll(list);
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onGamesFailed() {
                progressView.setVisibility(View.GONE);
                SweetToast.show(LiveTwitchGameListActivity.this, getString(R.string.some_error_occured));
            }
        });
    }

    public void pick(Game game) {
        LiveTwitchHelper.getInstance().setSelectedGame(game);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    class GameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_live_twitch_game, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Game game = games.get(position);
            ((TextView) holder.itemView.findViewById(R.id.id_custom_live_twitch_game_list_item_game_name_text_view)).setText(game.getName());
            holder.itemView.findViewById(R.id.id_custom_live_twitch_game_list_item_add_image_view).setOnClickListener(v -> pick(game));
            holder.itemView.setOnClickListener(v -> pick(game));
        }

        @Override
        public int getItemCount() {
            return games.size();
        }
    }
}
