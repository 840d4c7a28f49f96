/*
 * Shows the four pillars, their ten gods, hidden stems, stages, na yin and luck periods for a date
 * picked on another screen, once the user also chooses a birth hour and a gender. onCreateView
 * inflates the layout, binds every cell and keeps the result group hidden. onViewCreated copies
 * the selected date out of the activity-wide CalendarViewModel, prints it with its lunar form and
 * loads a banner ad. The hour spinner and the two gender radios store their choice in hourIndex
 * and genderIndex and call refreshPillars, which draws nothing until both have been chosen.
 */
package com.garnobex.newcalendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.calendar.core.CalendarViewModel;
import app.calendar.core.bazi.CalendarTables;
import app.calendar.core.bazi.FourPillars;
import app.calendar.core.bazi.LuckPeriod;
import app.calendar.core.bazi.LuckStartInfo;
import app.calendar.core.bazi.PillarAnalyzer;
import app.calendar.core.bazi.YearFortune;

import com.google.android.gms.ads.AdView;
import com.garnobex.newcalendar.lunar.MonthDay;

import java.util.Calendar;

public class ThirdFragment extends Fragment implements AdapterView.OnItemSelectedListener,View.OnClickListener {
    public int year;
    public int month;
    public int day;
    /**
     * Spinner position of the birth hour; 0 means no hour chosen yet, and refreshPillars waits
     * while it stays 0.
     */
    public int hourIndex=0;
    /**
     * 1 for the male radio, 0 for the female radio, -1 until either is checked.
     */
    public int genderIndex=-1;
    public View rootView;
    public CalendarViewModel viewModel;
    public TextView dateText;
    public Spinner hoursSpinner;
    public RadioButton maleRadio,femaleRadio;
    public TextView strengthText;
    public TextView genderText;
    public TextView yearPillar,monthPillar,dayPillar,hourPillar;
    public TextView yearStem, yearBranch, monthStem, monthBranch, dayStem, dayBranch, hourStem, hourBranch;
    public TextView yearHiddenStem, monthHiddenStem, dayHiddenStem, hourHiddenStem;
    public TextView yearStrength, monthStrength, dayStrength, hourStrength;
    public TextView yearNaYin, monthNaYin, dayNaYin, hourNaYin;
    public TextView conceptionText,lifePalaceText,bodyPalaceText;
    public TextView luckStartText;
    public LinearLayout groupLayout;
    public AdView adView;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the activity, so this returns the same CalendarViewModel that the other
        // screens of the activity use, carrying the date picked there.
        viewModel = new ViewModelProvider(requireActivity()).get(CalendarViewModel.class);
        // With no date picked, the method stops here, so the date line stays empty and no ad is
        // requested.
        if(viewModel.selectYear == 0)
        {
            return;
        }
        viewModel.value = false;
        year=viewModel.selectYear;
        month=viewModel.selectMonth;
        day=viewModel.selectDay;
        Calendar s_date=Calendar.getInstance();
        // Calendar months are zero based, which is why the display below adds 1 to month.
        s_date.set(year, month, day);
        MonthDay m=new MonthDay(s_date);
        dateText.setText(String.format("%d年%d月%d日 农历%s月%s[%s年]",year, month+1, day,m.lunarCalendar.lunarMonthName(), m.lunarCalendar.lunarDayName(), m.lunarCalendar.getYearName()));

        // The completion callback is empty and the ad request below is sent without waiting for
        // it.
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // rootView was inflated in onCreateView, which runs before this method, so the ad view can
        // be found here.
        adView=rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Rebuilds every cell of the result group from year, month, day, hourIndex and genderIndex; it
     * returns with no change until both an hour and a gender have been chosen, and it is called
     * again on each later change.
     */
    public final void refreshPillars()
    {
        if(hourIndex==0||genderIndex==-1)
            return;
        groupLayout.setVisibility(View.VISIBLE);
        Calendar s_date=Calendar.getInstance();
        // Maps the spinner position to the first clock hour of a two-hour block: position 1 gives
        // hour 0, position 3 gives hour 4, position 12 gives hour 22.
        s_date.set(year, month, day,(hourIndex-1)*2,0,0);
        FourPillars p=new FourPillars(s_date.getTime());
        // Creates an analyzer only when the pillars object does not already hold one.
        if(p.pillarAnalyzer==null)
            p.pillarAnalyzer=new PillarAnalyzer(p);
        PillarAnalyzer analyzer=p.pillarAnalyzer;
        // With mode set to 1, the day stage below always reads analysisDayBranchIndex rather than
        // altDayBranchIndex.
        analyzer.mode=1;
        // genderIndex 1 labels the chart 乾造：, any other value labels it 坤造：.
        if(genderIndex==1){genderText.setText("乾造：");}else{genderText.setText("坤造：");}
        // The stem and branch tables are read one slot past the stored index, and the stem and
        // branch names are joined into a single pillar string.
        yearPillar.setText(AppUtils.pillarCell(CalendarTables.STEMS[p.yearStemIndex+1]+CalendarTables.BRANCHES[p.yearBranchIndex+1]));
        monthPillar.setText(AppUtils.pillarCell(CalendarTables.STEMS[p.monthStemIndex+1]+CalendarTables.BRANCHES[p.monthBranchIndex+1]));
        dayPillar.setText(AppUtils.pillarCell(CalendarTables.STEMS[p.dayStemIndex+1]+CalendarTables.BRANCHES[p.dayBranchIndex+1]));
        hourPillar.setText(AppUtils.pillarCell(p.getHourPillar()));

        int yearGodCount=analyzer.getYearBranchTenGods().size();
        int monthGodCount=analyzer.getBranchTenGods(analyzer.pillars.getMonthBranch()).size();
        int dayGodCount=analyzer.getBranchTenGods(analyzer.getDayBranch()).size();
        int hourGodCount=analyzer.getBranchTenGods(analyzer.pillars.getHourBranch()).size();
        // maxGodCount is the largest number of ten-god entries found under any of the four
        // branches. It sets how many lines each branch cell is padded to.
        int maxGodCount=monthGodCount;
        if(yearGodCount>maxGodCount){maxGodCount=yearGodCount;}
        if(dayGodCount>maxGodCount){maxGodCount=dayGodCount;}
        if(hourGodCount>maxGodCount){maxGodCount=hourGodCount;}
        // Removing earlier newlines first keeps repeated refreshes from piling up padding; adding
        // maxGodCount-1 leading newlines then pushes the label down to the last line, so a largest
        // count of 3 gives two leading newlines.
        String strengthLabel=strengthText.getText().toString().replace("\n","");
        if(maxGodCount>1)
            for(int i=0;i<maxGodCount-1;i++)
                strengthLabel = "\n" + strengthLabel;
        strengthText.setText(strengthLabel);

        // TEN_GODS is keyed by the day stem name followed by the other stem's name, so every stem
        // is read relative to the day master.
        yearStem.setText(CalendarTables.TEN_GODS.get(analyzer.getDayStem()+CalendarTables.STEMS[analyzer.pillars.analysisYearStemIndex+1]));
        // Each branch's ten-god list is padded to maxGodCount lines, so the four branch cells line
        // up with one another.
        yearBranch.setText(AppUtils.tenGodLines(analyzer.getYearBranchTenGods(), maxGodCount));
        yearHiddenStem.setText(AppUtils.hiddenStemLines(CalendarTables.HIDDEN_STEMS.get(CalendarTables.BRANCHES[analyzer.pillars.analysisYearBranchIndex + 1])));
        monthStem.setText(CalendarTables.TEN_GODS.get(analyzer.getDayStem()+CalendarTables.STEMS[analyzer.pillars.analysisMonthStemIndex+1]));
        monthBranch.setText(AppUtils.tenGodLines(analyzer.getBranchTenGods(analyzer.pillars.getMonthBranch()), maxGodCount));
        monthHiddenStem.setText(AppUtils.hiddenStemLines(CalendarTables.HIDDEN_STEMS.get(analyzer.pillars.getMonthBranch())));

        // The day stem is the point of reference for every ten god, so its cell carries the fixed
        // label 日主 instead of a lookup.
        dayStem.setText("日主");
        dayBranch.setText(AppUtils.tenGodLines(analyzer.getBranchTenGods(analyzer.getDayBranch()), maxGodCount));
        dayHiddenStem.setText(AppUtils.hiddenStemLines(CalendarTables.HIDDEN_STEMS.get(analyzer.getDayBranch())));
        hourStem.setText(CalendarTables.TEN_GODS.get(analyzer.getDayStem()+CalendarTables.STEMS[analyzer.pillars.hourStemIndex+1]));
        hourBranch.setText(AppUtils.tenGodLines(analyzer.getBranchTenGods(analyzer.pillars.getHourBranch()), maxGodCount));
        hourHiddenStem.setText(AppUtils.hiddenStemLines(CalendarTables.HIDDEN_STEMS.get(analyzer.pillars.getHourBranch())));

        yearStrength.setText(analyzer.getStage(analyzer.pillars.analysisYearBranchIndex));
        monthStrength.setText(analyzer.getStage(analyzer.pillars.analysisMonthBranchIndex));
        dayStrength.setText(analyzer.getStage(analyzer.mode==2?analyzer.pillars.altDayBranchIndex:analyzer.pillars.analysisDayBranchIndex));
        hourStrength.setText(analyzer.getStage(analyzer.pillars.hourBranchIndex));

        yearNaYin.setText(CalendarTables.NA_YIN.get(analyzer.pillars.getYearPillar()));
        monthNaYin.setText(CalendarTables.NA_YIN.get(analyzer.pillars.getMonthPillar()));
        dayNaYin.setText(CalendarTables.NA_YIN.get(analyzer.getDayPillar()));
        hourNaYin.setText(CalendarTables.NA_YIN.get(analyzer.pillars.getHourPillar()));
        // Conception pillar, life palace and body palace each show the pillar on the first line
        // and its na yin on the second.
        conceptionText.setText(analyzer.getConceptionPillar()+"\n"+CalendarTables.NA_YIN.get(analyzer.getConceptionPillar()));
        lifePalaceText.setText(analyzer.getLifePalace()+"\n"+CalendarTables.NA_YIN.get(analyzer.getLifePalace()));
        bodyPalaceText.setText(analyzer.getBodyPalace()+"\n"+CalendarTables.NA_YIN.get(analyzer.getBodyPalace()));

        // The luck start date depends on the gender as well as on the chart.
        LuckStartInfo luckStartInfo=new LuckStartInfo(analyzer, genderIndex);
        luckStartText.setText(String.format("%s年%s月%s日", luckStartInfo.startYear, luckStartInfo.startMonth, luckStartInfo.startDay));

        int currengIndex=0;
        LuckPeriod[] yunResult=new LuckPeriod[10];
        int index;
        String ganzhi;
        // Builds ten periods, numbered 0 to 9 by their position.
        for (int i = 0; i < 10; i++){
            yunResult[i]=new LuckPeriod(luckStartInfo, i);
        }

        // The counter breaks the loop after eight rows, so i only runs from 1 to 8, filling layout
        // rows 1 to 8 from yunResult[1] to yunResult[8]; index 10 is never reached.
        for(int i=1;i<=10;i++){
            if(currengIndex>=8)break;
            LuckPeriod luckPeriod=yunResult[i];
            // The view id is looked up by a name built from the row number, for example
            // fragment3_yun3_nian for row 3, so the layout must define the nian, xusui, ganzhi,
            // shishen, wang, nayin and liunian ids for rows 1 to 8.
            index = getResources().getIdentifier("fragment3_yun" + i + "_nian", "id", "com.garnobex.newcalendar");
            ((TextView)(rootView.findViewById(index))).setText(String.valueOf(luckPeriod.startYear));
            index = getResources().getIdentifier("fragment3_yun" + i + "_xusui", "id", "com.garnobex.newcalendar");
            ((TextView)(rootView.findViewById(index))).setText(String.valueOf(luckPeriod.startAge));
            ganzhi=luckPeriod.getPillar();
            index = getResources().getIdentifier("fragment3_yun" + i + "_ganzhi", "id", "com.garnobex.newcalendar");
            ((TextView)(rootView.findViewById(index))).setText(ganzhi);
            index = getResources().getIdentifier("fragment3_yun" + i + "_shishen", "id", "com.garnobex.newcalendar");
            ((TextView)(rootView.findViewById(index))).setText(CalendarTables.TEN_GODS.get(analyzer.getDayStem()+ganzhi.substring(0,1)));
            index = getResources().getIdentifier("fragment3_yun" + i + "_wang", "id", "com.garnobex.newcalendar");
            // The second character of the period pillar is its branch, which drives the stage
            // lookup below.
            String branch=ganzhi.substring(1,2);
            String dayStemName=analyzer.getDayStem();
            int branchOffset=CalendarTables.BRANCH_INDEX.get(branch);
            // Starts from the stage where the day stem begins and moves around the cycle of twelve
            // by the branch's index.
            int stage=PillarAnalyzer.STAGE_START.get(dayStemName);
            // odd-indexed day stems run through the twelve stages backwards
            if(CalendarTables.STEM_INDEX.get(dayStemName)%2!=0){branchOffset=-branchOffset;}
            // The two checks below wrap the sum back into 0 to 11; for example a start of 5 with
            // offset 9 gives 14 and becomes 2, while a reversed offset gives 5 - 9 = -4 and
            // becomes 8.
            stage+=branchOffset;
            if(stage>=12){stage-=12;}
            if(stage<0){stage+=12;}
            ((TextView)(rootView.findViewById(index))).setText(PillarAnalyzer.STAGE_NAMES[stage]);
            index = getResources().getIdentifier("fragment3_yun" + i + "_nayin", "id", "com.garnobex.newcalendar");
            ((TextView)(rootView.findViewById(index))).setText(CalendarTables.NA_YIN.get(ganzhi));
            YearFortune[] liunian = luckPeriod.getYearFortunes();
            index = getResources().getIdentifier("fragment3_yun" + i + "_liunian", "id", "com.garnobex.newcalendar");
            String liunianString="";
            int cur=0;
            // Joins the year pillars with a newline between them and none after the last, so one
            // pillar per line; an empty array leaves the cell blank.
            for (YearFortune year:liunian){
                liunianString+=(cur==liunian.length-1?year.getPillar():year.getPillar()+"\n");
                cur++;
            }
            ((TextView)(rootView.findViewById(index))).setText(liunianString);
            currengIndex++;
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_third, container, false);
        dateText=rootView.findViewById(R.id.date);
        hoursSpinner=rootView.findViewById(R.id.spinner_hours);
        // Registering this fragment means each spinner selection lands in onItemSelected.
        hoursSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter_hours =
                ArrayAdapter.createFromResource(this.requireActivity(), R.array.array_hours, android.R.layout.simple_spinner_item);
        adapter_hours.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hoursSpinner.setAdapter(adapter_hours);
        maleRadio=rootView.findViewById(R.id.radio_gender_male);
        maleRadio.setOnClickListener(this);
        femaleRadio=rootView.findViewById(R.id.radio_gender_female);
        femaleRadio.setOnClickListener(this);

        strengthText=rootView.findViewById(R.id.fragment3_text_wang);
        groupLayout=  rootView.findViewById(R.id.fragment3_group);
        // INVISIBLE rather than GONE keeps the space for the group reserved until refreshPillars
        // shows it.
        groupLayout.setVisibility(View.INVISIBLE);
        genderText=rootView.findViewById(R.id.fragment3_cyclicalgender);
        yearPillar=rootView.findViewById(R.id.fragment3_cyclicalyear);
        monthPillar=rootView.findViewById(R.id.fragment3_cyclicalmonth);
        dayPillar=rootView.findViewById(R.id.fragment3_cyclicalday);
        hourPillar=rootView.findViewById(R.id.fragment3_cyclicalhour);

        yearStem = rootView.findViewById(R.id.fragment3_cyclicalyear_gan10);
        yearBranch = rootView.findViewById(R.id.fragment3_cyclicalyear_zhi10);
        yearHiddenStem = rootView.findViewById(R.id.fragment3_cyclicalyear_hidegan);
        monthStem = rootView.findViewById(R.id.fragment3_cyclicalmonth_gan10);
        monthBranch = rootView.findViewById(R.id.fragment3_cyclicalmonth_zhi10);
        monthHiddenStem = rootView.findViewById(R.id.fragment3_cyclicalmonth_hidegan);
        dayStem = rootView.findViewById(R.id.fragment3_cyclicalday_gan10);
        dayBranch = rootView.findViewById(R.id.fragment3_cyclicalday_zhi10);
        dayHiddenStem = rootView.findViewById(R.id.fragment3_cyclicalday_hidegan);
        hourStem = rootView.findViewById(R.id.fragment3_cyclicalhour_gan10);
        hourBranch = rootView.findViewById(R.id.fragment3_cyclicalhour_zhi10);
        hourHiddenStem = rootView.findViewById(R.id.fragment3_cyclicalhour_hidegan);

        yearStrength = rootView.findViewById(R.id.fragment3_cyclicalyear_wang);
        monthStrength = rootView.findViewById(R.id.fragment3_cyclicalmonth_wang);
        dayStrength = rootView.findViewById(R.id.fragment3_cyclicalday_wang);
        hourStrength = rootView.findViewById(R.id.fragment3_cyclicalhour_wang);

        yearNaYin = rootView.findViewById(R.id.fragment3_cyclicalyear_na);
        monthNaYin = rootView.findViewById(R.id.fragment3_cyclicalmonth_na);
        dayNaYin = rootView.findViewById(R.id.fragment3_cyclicalday_na);
        hourNaYin = rootView.findViewById(R.id.fragment3_cyclicalhour_na);
        conceptionText=rootView.findViewById(R.id.fragment3_taiyuan);
        lifePalaceText=rootView.findViewById(R.id.fragment3_minggong);
        bodyPalaceText=rootView.findViewById(R.id.fragment3_shengong);
        luckStartText=rootView.findViewById(R.id.fragment3_qiyun);

        return rootView;
    }

    /**
     * Handles both gender radios: a checked radio stores its genderIndex and triggers a refresh,
     * while an unchecked click or any other view returns with no change.
     */
    @Override
    public void onClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_gender_male:
                if (checked)
                    genderIndex=1;
                else
                    return;
                break;
            case R.id.radio_gender_female:
                if (checked)
                    genderIndex=0;
                else
                    return;
                break;
            default:
                return;
        }
        refreshPillars();
    }

    /**
     * Stores the chosen position as hourIndex and redraws; choosing position 0 leaves hourIndex at
     * 0, so refreshPillars returns and the earlier chart stays on screen.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        hourIndex=pos;
        refreshPillars();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
