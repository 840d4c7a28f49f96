/*
 * Binds a list of daily forecast items to rows that show a weekday label, day and night weather
 * icons and two temperature texts. Each row's weekday comes from today's date plus the row's
 * position, so the list is read as starting today. The label language follows the same en/sys
 * setting check used by the city search. The day and night icon resource ids come from AppUtils.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.forecast.ForecastResponse;

import com.garnobex.newcalendar.AppUtils;
import com.garnobex.newcalendar.R;

import com.app.weather.util.Settings;

import java.util.Calendar;
import java.util.List;

/**
 * @ClassName: ForecastAdapter
 * @Description: 天气预报
 */
public class ForecastAdapter extends RecyclerView.Adapter {

    public List<ForecastResponse.ForecastItem> forecasts;

    /**
     * Used for resources: the weekday text colour and the today string.
     */
    public Context context;

    public ForecastAdapter(Context context, List<ForecastResponse.ForecastItem> forecasts) {
        this.forecasts = forecasts;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forecast, parent, false);
        return new ForecastViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        ForecastViewHolder forecastViewHolder = (ForecastViewHolder) holder;

        ForecastResponse.ForecastItem forecastItem = forecasts.get(position);

        //白天、夜间的天气图标代码，最低、最高温度
        String iconDay = forecastItem.minTemp;

        String iconNight = forecastItem.maxTemp;

        String temperatureMin = forecastItem.text;

        String temperatureMax = forecastItem.date;

        // Both texts get a degree sign appended, so text "12" shows in the minimum label as "12°".
        forecastViewHolder.maxTemp.setText(temperatureMax + "°");

        forecastViewHolder.minTemp.setText(temperatureMin + "°");

        forecastViewHolder.iconDay.setImageResource(AppUtils.dayIcon(iconDay));

        forecastViewHolder.iconNight.setImageResource(AppUtils.nightIcon(iconNight));

        Calendar calendar = Calendar.getInstance();
        // The position is the day offset from now; on a Wednesday, for example, position 2 lands
        // on Friday.
        calendar.add(Calendar.DAY_OF_MONTH, position);//具体哪一天

        // The blank default is never shown, because DAY_OF_WEEK is always between 1 and 7 and each
        // of those values has a case.
        String weekText = " ";

        // 设置为英文，或跟随系统且系统语言为英文时显示英文
        boolean isEnglish = Settings.language.equals("en")
                || (Settings.language.equals("sys") && Settings.systemLanguage.equals("en"));

        // Calendar numbers Sunday as 1 through Saturday as 7, so that Friday gives 6 and shows
        // "Fri" or "周五".
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                weekText = isEnglish ? "Sun" : "周日";
                break;
            case 2:
                weekText = isEnglish ? "Mon" : "周一";
                break;
            case 3:
                weekText = isEnglish ? "Tues" : "周二";
                break;
            case 4:
                weekText = isEnglish ? "Wed" : "周三";
                break;
            case 5:
                weekText = isEnglish ? "Thur" : "周四";
                break;
            case 6:
                weekText = isEnglish ? "Fri" : "周五";
                break;
            case 7:
                weekText = isEnglish ? "Sat" : "周六";
                break;
        }

        forecastViewHolder.weekText.setText(weekText);
        // The colour is set on every bind, so a recycled holder always ends up with the same
        // colour.
        forecastViewHolder.weekText.setTextColor(context.getResources().getColor(R.color.edit_hint_color));
        if (position == 0) {
            //第一项显示为今天
            forecastViewHolder.weekText.setText(context.getString(R.string.today));
        }
    }

    @Override
    public int getItemCount() {
        return forecasts.size();
    }

    /**
     * Holds the five row views, looked up once for each inflated item_forecast layout.
     */
    public class ForecastViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconDay;

        public final ImageView iconNight;

        public final TextView weekText;

        public final TextView minTemp;

        public final TextView maxTemp;

        public ForecastViewHolder(View itemView) {
            super(itemView);
            iconDay = itemView.findViewById(R.id.iv_day);
            iconNight = itemView.findViewById(R.id.iv_night);
            weekText = itemView.findViewById(R.id.tv_week);
            minTemp = itemView.findViewById(R.id.tv_min);
            maxTemp = itemView.findViewById(R.id.tv_max);

        }
    }

}
