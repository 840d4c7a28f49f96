/*
 * Shows a month grid of Chinese-calendar days and a panel of almanac facts for the picked day.
 * onCreateView binds the views and wires three ways to change the date: a date dialog opened from
 * the date text, and previous and next month buttons. The dialog's date result and both month
 * buttons check the year with AppUtils.isSupportedYear before asking the LunarView to select a
 * date. onDatePick, registered as the LunarView's pick listener, updates the year, month and day
 * fields, mirrors them into the activity-scoped CalendarViewModel and fills the panel from the
 * lunar library. onViewCreated picks the first date to show and loads the banner ad only on tall
 * displays.
 */
package com.garnobex.newcalendar;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import app.calendar.core.CalendarViewModel;

import com.google.android.gms.ads.AdView;
import com.garnobex.newcalendar.lunar.LunarView;
import com.garnobex.newcalendar.lunar.MonthDay;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;

public class FirstFragment extends Fragment implements LunarView.OnDatePickListener {
    public LunarView lunarView;
    public CalendarViewModel viewModel;

    /**
     * Last picked date in Calendar style, with a zero-based month (January is 0). These fields
     * seed the date dialog and are the base for the month buttons, and onDatePick overwrites them.
     */
    public int year,month,day;
    public TextView dateText;  //当前日期文字
    public TextView dayBaziText,fiveElementsText,twentyEightStarText,fetusGodText,chongshaText,
            yiText,jiText,jishenText,xiongshaText,jianText,tianshenText,wangText,xishenText,
            fushenText,caishenText;
    public Button prevMonthButton, nextMonthButton;

    public AdView adView;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_first, container, false);
        lunarView = root.findViewById(R.id.main_lunar_view);
        // The fragment itself is the pick listener, so selections made in the LunarView reach
        // onDatePick.
        lunarView.setOnDatePickListener(this);

        //日期信息
        dateText = root.findViewById(R.id.home_text_date);
        dayBaziText = root.findViewById(R.id.home_text_day_bazi);
        fiveElementsText = root.findViewById(R.id.home_text_five_elements);
        twentyEightStarText = root.findViewById(R.id.home_text_28star);
        fetusGodText = root.findViewById(R.id.home_text_fetusgod);
        chongshaText = root.findViewById(R.id.home_text_chongsha);
        yiText = root.findViewById(R.id.home_text_yi);
        // The yi, jishen and xiongsha texts are filled from joined lists that can run long, so
        // each gets a scrolling movement method and scrolls inside its area.
        yiText.setMovementMethod(new ScrollingMovementMethod());
        jiText = root.findViewById(R.id.home_text_ji);
        jishenText = root.findViewById(R.id.home_text_jishen);
        jishenText.setMovementMethod(new ScrollingMovementMethod());
        xiongshaText = root.findViewById(R.id.home_text_xiongsha);
        xiongshaText.setMovementMethod(new ScrollingMovementMethod());
        jianText = root.findViewById(R.id.home_text_jian);
        tianshenText = root.findViewById(R.id.home_text_tianshen);
        wangText = root.findViewById(R.id.home_text_wang);
        xishenText = root.findViewById(R.id.home_text_xishen);
        fushenText = root.findViewById(R.id.home_text_fushen);
        caishenText = root.findViewById(R.id.home_text_caishen);



        adView = root.findViewById(R.id.adView);

        Point size = new Point();
        // Screen width in pixels from the older Display.getSize. Each of the two remark columns is
        // pinned to a quarter of it, so a 1080 px wide screen gives 270 px.
        requireActivity().getWindowManager().getDefaultDisplay().getSize(size);
        LinearLayout linearLayout = root.findViewById(R.id.home_text_view_group_remark1_sub1);
        ViewGroup.LayoutParams linearLayoutParams = linearLayout.getLayoutParams();
        linearLayoutParams.width = (int) (0.25 * size.x);
        // requestLayout makes the changed width take effect on the next layout pass.
        linearLayout.requestLayout();

        LinearLayout linearLayout2 = root.findViewById(R.id.home_text_view_group_remark1_sub2);
        ViewGroup.LayoutParams linearLayoutParams2 = linearLayout2.getLayoutParams();
        linearLayoutParams2.width = (int) (0.25 * size.x);
        linearLayout2.requestLayout();


        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // When AppUtils.isSupportedYear rejects the picked year, the date is not selected and
                // a notice is shown instead.
                if(AppUtils.isSupportedYear(year)){
                    // The month arrives zero-based, as DatePicker reports it, which matches what
                    // the other callers pass to selectDate.
                    lunarView.selectDate(year,month,dayOfMonth,false);
                }else{
                    AppUtils.showNotice(requireActivity(),"提示","年份必须在1910-2040之间！");
                }

            }
        };

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the fragment's current year, month and day, and its result
                // goes to onDateSetListener.
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(),R.style.CustomDatePickerDialog, onDateSetListener, year, month, day);
                datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "TODAY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar today = Calendar.getInstance();
                        today.setTimeInMillis(System.currentTimeMillis());
                        // TODAY skips both the year check and the dialog's own date. It asks the
                        // LunarView to select today's day of month on the page that the month
                        // adapter reports as today's.
                        lunarView.selectDay(lunarView.monthAdapter.getTodayPosition(), today.get(Calendar.DAY_OF_MONTH));
                    }
                });
                //可选日期限定在1910-01-01至2040-12-31之间
                Calendar maxDate = Calendar.getInstance();
                // Calendar months are zero-based, so 11 is December. set keeps the current time of
                // day, which only moves each bound within its day.
                maxDate.set(2040, 11, 31);
                datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                Calendar minDate = Calendar.getInstance();
                minDate.set(1910, 0, 1);
                datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
                datePickerDialog.show();
            }
        });

        prevMonthButton = root.findViewById(R.id.fragment1_button_premonth);
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Starts from the shown date and steps back one month. Calendar clamps the day, so
                // March 31 minus one month gives February 28 or 29, and the day is replaced by 1
                // when selecting.
                calendar.set(year,month,day);
                calendar.add(Calendar.MONTH,-1);

                int calendarYear = calendar.get(Calendar.YEAR);
                // The year is checked after the step, so a step back from January 1910 lands in
                // 1909 and only the notice is shown.
                if(AppUtils.isSupportedYear(calendarYear))
                    lunarView.selectDate(calendarYear,calendar.get(Calendar.MONTH),1,false);
                else
                    AppUtils.showNotice(requireActivity(),"提示","年份必须在1910-2040之间！");
            }
        });

        nextMonthButton = root.findViewById(R.id.fragment1_button_nextmonth);
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year,month,day);
                // Works like the previous-month button in the other direction. December 2040 plus
                // one month is January 2041, which is refused.
                calendar.add(Calendar.MONTH,1);
                int calendarYear = calendar.get(Calendar.YEAR);
                if(AppUtils.isSupportedYear(calendarYear))
                    lunarView.selectDate(calendarYear,calendar.get(Calendar.MONTH),1,false);
                else
                    AppUtils.showNotice(requireActivity(),"提示","年份需选择在1910-2040之间");
            }
        });

        return root;
    }



    /**
     * 日历选择器初始化等操作
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view model outlives this view. The initialized flag lets only the first creation
        // copy the stored date and select it; later view creations select the day picked last.
        viewModel = new ViewModelProvider(requireActivity()).get(CalendarViewModel.class);
        if(!viewModel.initialized){
            year = viewModel.year;
            month = viewModel.month;
            day = viewModel.day;
            viewModel.initialized = true;
            lunarView.selectDate(year,month,day,true);

        }else{
            lunarView.selectDate(viewModel.selectYear,viewModel.selectMonth,viewModel.selectDay,false);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Ads are initialized and requested only when the display is at least 2040 pixels tall. On
        // shorter displays the banner is set to GONE so it takes no layout space.
        if(metrics.heightPixels >= 2040){
            // The completion callback is empty, so the ad request below does not wait for
            // initialization to finish.
            MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else{
            adView.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the picked day, shows it, stores it for the eight-characters tab and fills the day's
     * almanac from cn.6tail.
     */
    @Override
    public void onDatePick(LunarView view, MonthDay monthDay) {
        // The year and month come from the day's Calendar, while the day number comes from
        // monthDay.dayOfMonth.
        year = monthDay.calendar.get(Calendar.YEAR);
        month = monthDay.calendar.get(Calendar.MONTH);
        day = monthDay.dayOfMonth;
        // The Calendar month is zero-based, so one is added for display. A pick of 15 January 2024
        // has month 0 and shows 2024年1月15日.
        dateText.setText(String.format("%d年%d月%d日", year, month + 1, day));
        // Storing the day in the view model lets onViewCreated reselect it when the view is
        // created again.
        viewModel.selectYear = year;
        viewModel.selectMonth = month;
        viewModel.selectDay = day;

        // Solar.fromYmd takes a one-based month, hence month + 1 again. Every panel text below is
        // read from this one Lunar object.
        Lunar lunar = Solar.fromYmd(year, month + 1, day).getLunar();
        // The year stem-branch uses the LiChun variant, while the month and day pillars come from
        // the plain getters.
        dayBaziText.setText(lunar.getYearInGanZhiByLiChun() + "年 " + lunar.getMonthInGanZhi() + "月 " + lunar.getDayInGanZhi() + "日");
        fiveElementsText.setText(lunar.getDayNaYin());
        twentyEightStarText.setText(lunar.getXiu() + "宿 " + lunar.getXiuLuck());
        fetusGodText.setText(lunar.getDayPositionTai());
        chongshaText.setText("冲" + lunar.getDayChongDesc() + " 煞" + lunar.getDaySha());
        // List-valued entries are joined with single spaces, so an empty list gives an empty text.
        yiText.setText(String.join(" ", lunar.getDayYi()));
        jiText.setText(String.join(" ", lunar.getDayJi()));
        jishenText.setText(String.join(" ", lunar.getDayJiShen()));
        xiongshaText.setText(String.join(" ", lunar.getDayXiongSha()));
        jianText.setText(lunar.getZhiXing());
        tianshenText.setText(lunar.getDayTianShen() + "(" + lunar.getDayTianShenType() + ")");
        // The day stem's stage of the twelve on the day branch.
        wangText.setText(lunar.getEightChar().getDayDiShi());
        xishenText.setText(lunar.getDayPositionXiDesc());
        fushenText.setText(lunar.getDayPositionFuDesc());
        caishenText.setText(lunar.getDayPositionCaiDesc());
    }
}
