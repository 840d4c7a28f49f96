/*
 * Shows city entries in a RecyclerView, either as search results or as saved history depending on
 * the searching flag, and colours the typed keyword in each row. Tapping a row saves it into two
 * language-specific histories kept in Storage. The tapped entry goes straight into the history for
 * the current display language, while a lookup in the other language gives a CityLookupCallback
 * the other history's key to fill. The fragment's popup, progress bar and weather loader are then
 * driven directly, and the language field decides which key takes which path.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnobex.newcalendar.R;
import com.garnobex.newcalendar.SecondFragment;

import app.api.CityApi;
import app.model.option.Language;
import app.model.option.Precision;
import app.model.option.Region;

import com.app.weather.bean.CityHistory;
import com.app.weather.bean.CityHistoryItem;
import com.app.weather.util.Settings;
import com.app.weather.util.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: CitySearchAdapter
 * @Description: 城市列表
 */
public class CitySearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<CityHistoryItem> cities;

    public String keyword;

    public boolean searching;

    public SecondFragment fragment;

    public Language language;

    /**
     * Replaced by whatever Storage.read returns each time a history is saved here or in
     * CityLookupCallback, so it can become null.
     */
    public CityHistory history = new CityHistory();

    public CitySearchAdapter(SecondFragment fragment,
                             List<CityHistoryItem> cities,
                             String keyword,
                             boolean searching) {
        this.fragment = fragment;
        this.cities = cities;
        this.keyword = keyword;
        this.searching = searching;
    }

    /**
     * Also sets the language field that the click handler reads, so that field is filled before a
     * row can be bound and tapped.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 设置为英文，或跟随系统且系统语言为英文时使用英文
        language = Settings.language.equals("en")
                || (Settings.language.equals("sys") && Settings.systemLanguage.equals("en"))
                ? Language.EN : Language.ZH_HANS;

        View v =
                searching ? LayoutInflater.from(parent.getContext()).inflate(R.layout.item_searching, parent, false)
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);

        return new CityViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        CityViewHolder cityViewHolder = (CityViewHolder) holder;

        View itemView = cityViewHolder.itemView;

        String label = cities.get(position).label;

        // The label must contain a hyphen, because otherwise indexOf returns -1 and substring(0,
        // -1) throws; label "A-B" gives provinceLabel "A" and cityLabel "B", and only the first
        // hyphen splits.
        int split = label.indexOf("-");

        String provinceLabel = label.substring(0, split);

        String cityLabel = label.substring(split + 1);

        // Parts are joined with the full-width comma: for label "A-B", detailSecond "S" and
        // detailFirst "F", the text reads "B，A，S，F".
        String city = cityLabel + "，" + provinceLabel + "，" + cities.get(position).detailSecond + "，" + cities.get(position).detailFirst;

        // An empty detailSecond is dropped, so no blank field appears between two commas.
        if (TextUtils.isEmpty(cities.get(position).detailSecond)) {
            city = cityLabel + "，" + provinceLabel + "，" + cities.get(position).detailFirst;
        }

        if (!TextUtils.isEmpty(city)) {

            cityViewHolder.cityText.setText(city);

            // Only the first occurrence of the keyword is coloured; with no match, the plain text
            // set above stays.
            if (city.contains(keyword)) {

                int start = city.indexOf(keyword);

                SpannableString highlightStyle = new SpannableString(city);

                highlightStyle.setSpan(new ForegroundColorSpan(fragment.getResources().getColor(R.color.light_text_color)), start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                cityViewHolder.cityText.setText(highlightStyle);
            }
        }

        // The listener captures the position from bind time and reads cities at that index when
        // tapped.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Language mLanguage = Language.ZH_HANS;

                String cacheKey = "cityBean";

                String cacheKey2 = "cityBeanEn";

                String cityName = cities.get(position).cityKey;

                // In Chinese display the tapped entry is saved under "cityBean" and the English
                // lookup result under "cityBeanEn"; in English display the two roles swap.
                if (language.equals(mLanguage)) {

                    lookupCity(CitySearchAdapter.this, Language.EN, cacheKey2, cityName);

                    addToHistory(CitySearchAdapter.this, cacheKey, cityName, position);

                } else {

                    lookupCity(CitySearchAdapter.this, Language.ZH_HANS, cacheKey, cityName);

                    addToHistory(CitySearchAdapter.this, cacheKey2, cityName, position);


                }

                if (fragment.cityPopup != null) {

                    fragment.cityPopup.dismiss();

                }

                // These steps run as soon as lookupCity returns, not from its callback.
                fragment.progressBar.setVisibility(View.VISIBLE);

                fragment.loadWeatherData();

            }
        });

    }

    /**
     * Starts a fuzzy, world-wide lookup in the given language; the callback stores its entry under
     * cacheKey and removes older entries matching cityName.
     */
    public static void lookupCity(CitySearchAdapter adapter, Language language, String cacheKey, String cityName) {

        CityApi.lookupCity(adapter.fragment.getContext(), cityName, Precision.FUZZY,
                Region.WORLD, 1, language, new CityLookupCallback(adapter, cacheKey, cityName));

    }

    /**
     * Follows the same steps as the history update in CityLookupCallback, but prepends the tapped
     * row itself: it drops entries whose cityKey equals cityName, trims a list of exactly ten, and
     * stores the result under cacheKey.
     */
    public static void addToHistory(CitySearchAdapter adapter, String cacheKey, String cityName, int position) {

        // 获取历史记录，并在确保历史记录不重复的情况下添加当前记录到历史记录
        List<CityHistoryItem> cities = new ArrayList<>();
        adapter.history = Storage.read(adapter.fragment.getContext(), cacheKey, CityHistory.class);
        // A missing stored history or a null items list leaves the new empty list in place, so the
        // tapped row becomes the only entry.
        if (adapter.history != null) {
            List<CityHistoryItem> cacheHistories = adapter.history.items;
            if (cacheHistories != null) {
                cities = cacheHistories;
            }
        }

        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).cityKey.equals(cityName)) {
                cities.remove(i);
            }
        }
        if (cities.size() == 10) {
            cities.remove(9);
        }
        cities.add(0, adapter.cities.get(position));

        CityHistory cityHistory = new CityHistory();
        cityHistory.items = cities;

        Storage.write(adapter.fragment.getContext(), cacheKey, cityHistory);

    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {

        public final TextView cityText;

        public CityViewHolder(View itemView) {
            super(itemView);
            cityText = itemView.findViewById(R.id.tv_item_history_city);
        }
    }
}
