/*
 * Drives a consumption-history screen with two tabs, water and sewage, where each tab holds a
 * combined chart of monthly billed consumption (bars) and average (line) for one year picked in a
 * spinner. control() must run first: it binds the views, styles both charts, builds the tabs and
 * starts the measurement loader through getMedicoes(). onLoadFinished() splits the loaded
 * measurements by type and by year into two maps, then updateScreenState() rebuilds the spinner
 * from the current tab's years and feeds both charts. The two state fields, shared by the
 * listeners, record whether each type is loading, shown, empty or failed, and setScreenState()
 * turns them into panel visibility for the visible tab only.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Medicao;
import br.com.nortenex.caemarcm.loaders.MedicoesGetterLoader;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts both as the screen's GUI controller and as the LoaderManager callback for the measurement
 * loader, so loader results come back into this instance.
 */
public class HistoricoConsumoController implements GUIController, LoaderManager.LoaderCallbacks {
    /**
     * Bundle keys carrying the registration number and the reference range from getMedicoes() to
     * onCreateLoader().
     */
    private static final String LOADER_ARG_KEY_ID_MATRICULA = "LOADER_ARG_KEY_ID_MATRICULA";
    private static final String LOADER_ARG_KEY_ID_MIN_REF = "LOADER_ARG_KEY_ID_MIN_REF";
    private static final String LOADER_ARG_KEY_ID_MAX_REF = "LOADER_ARG_KEY_ID_MAX_REF";
    /**
     * Selects which of the two charts, maps and styles a shared chart method works on; any other
     * value leaves those methods without a chart or data.
     */
    private static final int DATA_TYPE_AGUA = 1;
    private static final int DATA_TYPE_ESGOTO = 2;
    /**
     * Per-type screen states: loading, chart shown, no data for the selected year, and load
     * failed. setScreenState() maps each one to exactly one visible panel.
     */
    private static final int SCREEN_STATE_SYNC = 0;
    private static final int SCREEN_STATE_SHOW = 1;
    private static final int SCREEN_STATE_NO_DATA = 2;
    private static final int SCREEN_STATE_NO_CONNECTION = 3;
    /**
     * Tab tags that also serve as the visible tab titles; setScreenState() and updateScreenState()
     * compare the current tab tag against them.
     */
    private final static String TAB_ID_1 = "Água";
    private final static String TAB_ID_2 = "Esgoto";
    /**
     * Read from an integer resource in control(), so loader calls made before control() would use
     * 0.
     */
    private int MEDICOES_LOADER_ID;
    private Activity callerActivity;
    private ViewGroup rootLayout;
    private Spinner historicoConsumoSpnAno;
    private TabHost tabHost;
    private LinearLayout lilBuscandoConsumoAgua;
    private LinearLayout lilBuscandoConsumoEsgoto;
    private LinearLayout lilNoDataConsumoAgua;
    private LinearLayout lilNoDataConsumoEsgoto;
    private CombinedChart cbcHistoricoConsumoAgua;
    private CombinedChart cbcHistoricoConsumoEsgoto;
    private LinearLayout lilNoConnectionConsumoAgua;
    private LinearLayout lilNoConnectionConsumoEsgoto;
    private TextView txvReloadConsumoAgua;
    private TextView txvReloadConsumoEsgoto;
    /**
     * Measurements keyed by their four-digit reference year, each list in the order the loader
     * returned them. Created in control() and refilled in place on every successful load.
     */
    private HashMap<String, ArrayList<Medicao>> medicoesAgua;
    private HashMap<String, ArrayList<Medicao>> medicoesEsgoto;
    /**
     * Both states start as loading, so the first setScreenState() in control() shows the loading
     * panel until the loader answers.
     */
    private int medicoesAguaState = SCREEN_STATE_SYNC;
    private int medicoesEsgotoState = SCREEN_STATE_SYNC;
    private MainController mainController;

    /**
     * Keeps only the activity; every view lookup and the loader start are deferred to control().
     */
    public HistoricoConsumoController(Activity callerActivity) {
        this.callerActivity = callerActivity;

    }

    /**
     * Binds all views, then configures the charts before the tabs are built and creates the maps
     * before the first load, so onLoadFinished() always has maps to clear and charts to feed.
     */
    @Override
    public void control(ViewGroup rootLayout) {
        // The active link (vinculo) held by this singleton supplies the registration number for
        // every load.
        mainController = MainController.getInstance();
        this.rootLayout = rootLayout;
        // The loader id comes from resources so that onCreateLoader() and onLoadFinished() can
        // recognise this loader by comparing ids.
        MEDICOES_LOADER_ID = callerActivity.getResources().getInteger(R.integer.MEDICOES_LOADER_ID);

        lilBuscandoConsumoAgua = this.rootLayout.findViewById(R.id.lil_buscando_consumo_agua);
        lilBuscandoConsumoEsgoto = this.rootLayout.findViewById(R.id.lil_buscando_consumo_esgoto);
        lilNoDataConsumoAgua = this.rootLayout.findViewById(R.id.lil_no_data_consumo_agua);
        lilNoDataConsumoEsgoto = this.rootLayout.findViewById(R.id.lil_no_data_consumo_esgoto);
        lilNoConnectionConsumoAgua = this.rootLayout.findViewById(R.id.lil_no_connection_consumo_agua);
        lilNoConnectionConsumoEsgoto = this.rootLayout.findViewById(R.id.lil_no_connection_consumo_esgoto);
        txvReloadConsumoAgua = this.rootLayout.findViewById(R.id.txv_reload_consumo_agua);
        // Both reload buttons behave identically: they put both types back into loading and fetch
        // again, since one load always returns water and sewage together.
        txvReloadConsumoAgua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenState(SCREEN_STATE_SYNC, SCREEN_STATE_SYNC);
                getMedicoes(mainController.getVinculoAtivo().getMatricula());
            }
        });
        txvReloadConsumoEsgoto = this.rootLayout.findViewById(R.id.txv_reload_consumo_esgoto);
        txvReloadConsumoEsgoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenState(SCREEN_STATE_SYNC, SCREEN_STATE_SYNC);
                getMedicoes(mainController.getVinculoAtivo().getMatricula());
            }
        });

        // The year spinner is looked up in the activity rather than in rootLayout.
        historicoConsumoSpnAno = callerActivity.findViewById(R.id.historico_consumo_spn_ano);
        historicoConsumoSpnAno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The spinner lists only the current tab's years, but the same selected year is
                // checked in both maps; a type without measurements for that year is marked as
                // having no data instead of being fed.
                if ((medicoesAgua != null) && (!medicoesAgua.isEmpty()) && (medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()) != null) && (!medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).isEmpty())) {
                    feedCombinedChart(DATA_TYPE_AGUA);
                    medicoesAguaState = SCREEN_STATE_SHOW;
                } else {
                    medicoesAguaState = SCREEN_STATE_NO_DATA;
                }

                if ((medicoesEsgoto != null) && (!medicoesEsgoto.isEmpty()) && (medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()) != null) && (!medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).isEmpty())) {
                    feedCombinedChart(DATA_TYPE_ESGOTO);
                    medicoesEsgotoState = SCREEN_STATE_SHOW;
                } else {
                    medicoesEsgotoState = SCREEN_STATE_NO_DATA;
                }

                // Applies the states just computed, which also controls whether the spinner itself
                // stays visible.
                setScreenState(medicoesAguaState, medicoesEsgotoState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Chart styling is done once here; feedCombinedChart() only replaces data and marker
        // later.
        configureCombinedChart(DATA_TYPE_AGUA);
        configureCombinedChart(DATA_TYPE_ESGOTO);

        tabHost = this.rootLayout.findViewById(R.id.historico_consumo_tah_graficos);
        // setup() is required before tabs are added to a TabHost that is found in a layout rather
        // than hosted by a TabActivity.
        tabHost.setup();

        /* Tab 1 - Água */
        TabHost.TabSpec spec = tabHost.newTabSpec(TAB_ID_1);
        // Each tab's content is its chart view, so switching tabs swaps which chart the TabHost
        // shows; the status panels are toggled separately by setScreenState().
        spec.setContent(R.id.cbc_historico_consumo_agua);
        spec.setIndicator(TAB_ID_1);
        tabHost.addTab(spec);

        // Tab title views are fetched by index right after each addTab(), so index 0 is the water
        // tab and index 1 the sewage tab.
        TabWidget tabWidget = tabHost.findViewById(android.R.id.tabs);
        TextView tabTitle = tabWidget.getChildTabViewAt(0).findViewById(android.R.id.title);
        tabTitle.setTextSize(14);
        tabTitle.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));

        /* Tab 2 - Esgoto */
        TabHost.TabSpec spec2 = tabHost.newTabSpec(TAB_ID_2);
        spec2.setContent(R.id.cbc_historico_consumo_esgoto);
        spec2.setIndicator(TAB_ID_2);
        tabHost.addTab(spec2);

        tabTitle = tabWidget.getChildTabViewAt(1).findViewById(android.R.id.title);
        tabTitle.setTextSize(14);
        tabTitle.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));

        /* "Listener" para as trocas de abas */
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Runs on every tab switch, because setScreenState() only renders the visible tab and
            // the spinner must show the new tab's years.
            @Override
            public void onTabChanged(String s) {
                // This rebuilds the spinner from the newly selected tab's years and refeeds both
                // charts before the visibility is applied. While a load runs or after it failed,
                // the stored states are applied as they are.
                if (medicoesAguaState == SCREEN_STATE_SYNC || medicoesAguaState == SCREEN_STATE_NO_CONNECTION) {
                    setScreenState(medicoesAguaState, medicoesEsgotoState);
                } else {
                    updateScreenState();
                }
                // Replays the grow-in animation when the newly shown tab already has chart data.
                if (s.equals(TAB_ID_1)) {
                    if (medicoesAguaState == SCREEN_STATE_SHOW) {
                        cbcHistoricoConsumoAgua.animateXY(800, 800);
                        cbcHistoricoConsumoAgua.invalidate();
                    }
                } else if (s.equals(TAB_ID_2)) {
                    if (medicoesEsgotoState == SCREEN_STATE_SHOW) {
                        cbcHistoricoConsumoEsgoto.animateXY(800, 800);
                        cbcHistoricoConsumoEsgoto.invalidate();
                    }
                }
            }
        });

        // The maps are created here, before the load starts, because onLoadFinished() clears them
        // without a null check.
        medicoesAgua = new HashMap<>();
        medicoesEsgoto = new HashMap<>();
        getMedicoes(mainController.getVinculoAtivo().getMatricula());

        // Renders the loading panel for the first tab using the current states.
        setScreenState(medicoesAguaState, medicoesEsgotoState);
        historicoConsumoSpnAno.requestFocus();
    }

    /**
     * Called when the active link changes: shows loading on both tabs and reloads, and
     * getMedicoes() restarts the existing loader so the new registration number is used.
     */
    @Override
    public void onVinculoChanged() {
        setScreenState(SCREEN_STATE_SYNC, SCREEN_STATE_SYNC);
        getMedicoes(mainController.getVinculoAtivo().getMatricula());
    }

    /**
     * Finds the chart for the given type on first use and caches it in its field, then styles
     * axes, legend and draw order. feedCombinedChart() repeats the same lookup, so either may run
     * first.
     */
    private void configureCombinedChart(int dataType) {
        CombinedChart currentChart = null;

        if (dataType == DATA_TYPE_AGUA) {
            currentChart = cbcHistoricoConsumoAgua;
            if (currentChart == null) {
                currentChart = rootLayout.findViewById(R.id.cbc_historico_consumo_agua);
                cbcHistoricoConsumoAgua = currentChart;
            }
        } else if (dataType == DATA_TYPE_ESGOTO) {
            currentChart = cbcHistoricoConsumoEsgoto;
            if (currentChart == null) {
                currentChart = rootLayout.findViewById(R.id.cbc_historico_consumo_esgoto);
                cbcHistoricoConsumoEsgoto = currentChart;
            }
        }

        currentChart.getXAxis().setTextSize(8);
        currentChart.getXAxis().setGranularity(1f);
        // Bars and line points sit at i + 0.5, so with granularity 1 and centred labels each label
        // falls between whole axis values, under its month's bar.
        currentChart.getXAxis().setCenterAxisLabels(true);
        currentChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        currentChart.getXAxis().setAxisMinimum(0f);
        currentChart.getXAxis().setSpaceMax(0.5f);
        // This later call replaces the BOTTOM position set above, so the labels are drawn at both
        // the top and the bottom of the chart.
        currentChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        // Labels come from the axis position rather than from the measurement's date: value + 1,
        // padded to two digits, plus the selected year, e.g. value 2 becomes "03/" followed by the
        // year.
        currentChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                DecimalFormat df = new DecimalFormat("00");
                return df.format(value + 1) + "/" + historicoConsumoSpnAno.getSelectedItem();
            }
        });

        currentChart.getAxisLeft().setGranularity(1f);
        currentChart.getAxisLeft().setAxisMinimum(0f);
        currentChart.getAxisLeft().setTextSize(8);
        // Both Y axes start at zero and are labelled in whole cubic metres, e.g. 12.0 becomes
        // "12m3".
        currentChart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                DecimalFormat df = new DecimalFormat("0");
                return df.format(value) + "m3";
            }
        });

        currentChart.getAxisRight().setGranularity(1f);
        currentChart.getAxisRight().setAxisMinimum(0f);
        currentChart.getAxisRight().setTextSize(8);
        currentChart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                DecimalFormat df = new DecimalFormat("0");
                return df.format(value) + "m3";
            }
        });
        currentChart.getDescription().setEnabled(false);

        currentChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        currentChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        // BAR comes before LINE in the draw order, so the average line is drawn over the
        // consumption bars.
        currentChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });
    }

    /**
     * Rebuilds the chart for the given type from the selected year's list. Callers check that this
     * list exists and is not empty before calling, since the marker below takes its first element.
     */
    private void feedCombinedChart(int dataType) {
        CombinedChart currentChart = null;

        if (dataType == DATA_TYPE_AGUA) {
            currentChart = cbcHistoricoConsumoAgua;
            if (currentChart == null) {
                currentChart = rootLayout.findViewById(R.id.cbc_historico_consumo_agua);
                cbcHistoricoConsumoAgua = currentChart;
            }
        } else if (dataType == DATA_TYPE_ESGOTO) {
            currentChart = cbcHistoricoConsumoEsgoto;
            if (currentChart == null) {
                currentChart = rootLayout.findViewById(R.id.cbc_historico_consumo_esgoto);
                cbcHistoricoConsumoEsgoto = currentChart;
            }
        }

        // A CombinedData holds the bar and line data together so both series share the same X
        // positions and axes.
        CombinedData data = new CombinedData();
        data.setData(generateBarData(dataType));
        data.setData(generateLineData(dataType));
        currentChart.setData(data);

        // The marker starts with the year's first measurement; refreshContent() replaces it with
        // the measurement attached to the highlighted entry.
        if (dataType == DATA_TYPE_AGUA) {
            currentChart.setMarker(new MedicaoMarker(currentChart, callerActivity, R.layout.layout_historico_consumo_graph_marker, medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).get(0)));
        } else if (dataType == DATA_TYPE_ESGOTO) {
            currentChart.setMarker(new MedicaoMarker(currentChart, callerActivity, R.layout.layout_historico_consumo_graph_marker, medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).get(0)));
        }

        // Animation runs on every feed, including re-feeds caused by spinner or tab changes.
        currentChart.animateXY(800, 800);
        currentChart.invalidate();
    }

    /**
     * Builds one bar per measurement of the selected year, with height equal to the billed
     * consumption; returns null for an unknown type.
     */
    private BarData generateBarData(int dataType) {
        if (dataType == DATA_TYPE_AGUA) {
            ArrayList<BarEntry> entries = new ArrayList<>();

            for (int i = 0; i < medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).size(); i++) {
                Medicao m = medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).get(i);
                // The Medicao is stored as the entry's data so MedicaoMarker can read every field
                // for the touched point.
                entries.add(new BarEntry(i + 0.5f, (float) m.getConsumoFaturado(), m));
            }

            BarDataSet set = new BarDataSet(entries, "Consumo Água");
            set.setColor(ContextCompat.getColor(callerActivity, R.color.colorPrimary));
            // Bars are excluded from highlighting, so touches select the line points and the
            // marker comes from those entries.
            set.setHighlightEnabled(false);

            set.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    DecimalFormat df = new DecimalFormat("#,##0");
                    return df.format(value);
                }
            });

            set.setValueTextSize(8f);
            set.setValueTextColor(ContextCompat.getColor(callerActivity, R.color.colorPrimary));

            BarData barData = new BarData();
            barData.addDataSet(set);

            return barData;
        } else if (dataType == DATA_TYPE_ESGOTO) {
            ArrayList<BarEntry> entries = new ArrayList<>();

            for (int i = 0; i < medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).size(); i++) {
                Medicao m = medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).get(i);
                entries.add(new BarEntry(i + 0.5f, (float) m.getConsumoFaturado(), m));
            }

            BarDataSet set = new BarDataSet(entries, "Consumo Esgoto");
            set.setColor(ContextCompat.getColor(callerActivity, R.color.colorPrimaryDark));
            set.setHighlightEnabled(false);

            set.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    DecimalFormat df = new DecimalFormat("#,##0");
                    return df.format(value);
                }
            });

            set.setValueTextSize(8f);
            set.setValueTextColor(ContextCompat.getColor(callerActivity, R.color.colorPrimaryDark));

            BarData barData = new BarData();
            barData.addDataSet(set);

            return barData;
        }

        return null;
    }

    /**
     * Builds the average line for the selected year, one point per measurement at the same i + 0.5
     * positions as the bars so each point sits over its bar.
     */
    private LineData generateLineData(int dataType) {
        LineData graphData = new LineData();
        LineDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        if (dataType == DATA_TYPE_AGUA) {
            for (int i = 0; i < medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).size(); i++) {
                Medicao m = medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).get(i);
                // The Y value is the measurement's average, and the Medicao itself is attached for
                // the marker.
                entries.add(new Entry(i + 0.5f, (float) m.getMedia(), m));
            }

            dataSet = new LineDataSet(entries, "Média Água");
            dataSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    DecimalFormat df = new DecimalFormat("#,##0");
                    return df.format(value);
                }
            });
            dataSet.setColor(ContextCompat.getColor(callerActivity, R.color.colorPrimaryDark));
            dataSet.setLineWidth(2.5f);
            dataSet.setCircleColor(ContextCompat.getColor(callerActivity, R.color.colorAccent));
            dataSet.setCircleRadius(5f);
            dataSet.setCircleHoleRadius(3f);
            dataSet.setCircleColorHole(ContextCompat.getColor(callerActivity, R.color.colorPrimaryDark));
            // Cubic mode draws a smoothed curve through the monthly averages instead of straight
            // segments.
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSet.setDrawValues(true);
            dataSet.setValueTextSize(8f);
            dataSet.setValueTextColor(ContextCompat.getColor(callerActivity, R.color.colorPrimaryDark));
            // Bound to the left axis, the same axis scale as the bars, so averages and consumption
            // can be compared directly.
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        } else {
            if (dataType == DATA_TYPE_ESGOTO) {
                for (int i = 0; i < medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).size(); i++) {
                    Medicao m = medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).get(i);
                    entries.add(new Entry(i + 0.5f, (float) m.getMedia(), m));
                }

                dataSet = new LineDataSet(entries, "Média Esgoto");
                dataSet.setValueFormatter(new IValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        DecimalFormat df = new DecimalFormat("#,##0");
                        return df.format(value);
                    }
                });
                dataSet.setColor(ContextCompat.getColor(callerActivity, R.color.colorPrimary));
                dataSet.setLineWidth(2.5f);
                dataSet.setCircleColor(ContextCompat.getColor(callerActivity, R.color.colorAccent));
                dataSet.setCircleRadius(5f);
                dataSet.setCircleHoleRadius(3f);
                dataSet.setCircleColorHole(ContextCompat.getColor(callerActivity, R.color.colorPrimary));
                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet.setDrawValues(true);
                dataSet.setValueTextSize(8f);
                dataSet.setValueTextColor(ContextCompat.getColor(callerActivity, R.color.colorPrimary));
                dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            }
        }

        // For an unknown type dataSet is still null here.
        graphData.addDataSet(dataSet);
        return graphData;
    }

    /**
     * Creates the measurement loader from the three strings packed by getMedicoes(); other ids get
     * no loader.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == MEDICOES_LOADER_ID) {
            return new MedicoesGetterLoader(callerActivity, args.getString(LOADER_ARG_KEY_ID_MATRICULA), args.getString(LOADER_ARG_KEY_ID_MIN_REF), args.getString(LOADER_ARG_KEY_ID_MAX_REF));
        }
        return null;
    }

    /**
     * A null result is treated as a failed load and shows the no-connection panel on both tabs;
     * otherwise the measurements are regrouped and the screen recomputed.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Formats only the year, which becomes the map key and the spinner entry.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

        if (loader.getId() == MEDICOES_LOADER_ID) {
            // Both maps are cleared before regrouping, so a reload never mixes measurements from
            // an earlier registration number.
            if (data != null) {
                ArrayList<Medicao> medicoes = (ArrayList<Medicao>) data;
                medicoesAgua.clear();
                medicoesEsgoto.clear();

                for (Medicao m : medicoes) {
                    // The grouping key is the four-digit year of the measurement's reference date,
                    // e.g. a March reference in some year goes to that year's list.
                    String ano = sdf.format(m.getReferencia());

                    // Only the exact type text "LIGACAO DE AGUA" counts as water; every other
                    // type, including any unexpected text, goes to the sewage map.
                    if (m.getTipoDeConsumo().equals("LIGACAO DE AGUA")) {
                        if (!medicoesAgua.containsKey(ano)) {
                            ArrayList<Medicao> meds = new ArrayList<>();
                            medicoesAgua.put(ano, meds);
                        }
                        medicoesAgua.get(ano).add(m);
                    } else {
                        if (!medicoesEsgoto.containsKey(ano)) {
                            ArrayList<Medicao> meds = new ArrayList<>();
                            medicoesEsgoto.put(ano, meds);
                        }
                        medicoesEsgoto.get(ano).add(m);
                    }
                }

                // Recomputes spinner, charts and both states from the fresh maps.
                updateScreenState();
            } else {
                setScreenState(SCREEN_STATE_NO_CONNECTION, SCREEN_STATE_NO_CONNECTION);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void uncontrol() {
    }

    /**
     * Sorts the given year list in place, newest first; with four-digit years the reverse string
     * order is also reverse numeric order.
     */
    private void updateSpinner(ArrayList<String> values) {
        Collections.sort(values, Collections.reverseOrder());

        // The adapter is created once; later calls replace its list so the spinner view and
        // listener stay the same.
        if (historicoConsumoSpnAno.getAdapter() == null) {
            AnoMedicaoSpinnerAdapter adapter = new AnoMedicaoSpinnerAdapter(callerActivity, values);
            historicoConsumoSpnAno.setAdapter(adapter);
        } else {
            // The previous selection is read before the list is swapped so the same year can be
            // reselected if it still exists; otherwise the newest year (index 0) is selected.
            String lastYearValue = (String) historicoConsumoSpnAno.getSelectedItem();
            ((AnoMedicaoSpinnerAdapter) historicoConsumoSpnAno.getAdapter()).setArrayValues(values);
            int index = values.indexOf(lastYearValue);
            if (index >= 0) {
                historicoConsumoSpnAno.setSelection(index);
            } else {
                historicoConsumoSpnAno.setSelection(0);
            }
        }
    }

    /**
     * The spinner follows the tab currently shown, then both types are checked against the single
     * selected year, the same checks the spinner listener makes.
     */
    private void updateScreenState() {

        // A copy of the key set is passed because updateSpinner() sorts the list in place and the
        // adapter keeps it.
        if (tabHost.getCurrentTabTag().equals(TAB_ID_1)) {
            updateSpinner(new ArrayList<String>(medicoesAgua.keySet()));
        } else {
            updateSpinner(new ArrayList<String>(medicoesEsgoto.keySet()));
        }

        if ((medicoesAgua != null) && (!medicoesAgua.isEmpty()) && (medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()) != null) && (!medicoesAgua.get(historicoConsumoSpnAno.getSelectedItem()).isEmpty())) {
            feedCombinedChart(DATA_TYPE_AGUA);
            medicoesAguaState = SCREEN_STATE_SHOW;
        } else {
            medicoesAguaState = SCREEN_STATE_NO_DATA;
        }

        if ((medicoesEsgoto != null) && (!medicoesEsgoto.isEmpty()) && (medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()) != null) && (!medicoesEsgoto.get(historicoConsumoSpnAno.getSelectedItem()).isEmpty())) {
            feedCombinedChart(DATA_TYPE_ESGOTO);
            medicoesEsgotoState = SCREEN_STATE_SHOW;
        } else {
            medicoesEsgotoState = SCREEN_STATE_NO_DATA;
        }

        setScreenState(medicoesAguaState, medicoesEsgotoState);
    }

    /**
     * Stores both states but renders only the current tab; the other tab's states are applied when
     * onTabChanged() calls back here.
     */
    private void setScreenState(int medAguaState, int medEsgotoState) {
        medicoesAguaState = medAguaState;
        medicoesEsgotoState = medEsgotoState;

        // Starts a transition on rootLayout so the visibility changes below animate instead of
        // jumping.
        TransitionManager.beginDelayedTransition(rootLayout);
        // The other tab's panels and the spinner are hidden first, then exactly one panel of the
        // current tab is made visible according to its state.
        if (tabHost.getCurrentTabTag().equals(TAB_ID_1)) {
            lilBuscandoConsumoEsgoto.setVisibility(View.GONE);
            cbcHistoricoConsumoEsgoto.setVisibility(View.GONE);
            lilNoDataConsumoEsgoto.setVisibility(View.GONE);
            lilNoConnectionConsumoEsgoto.setVisibility(View.GONE);
            historicoConsumoSpnAno.setVisibility(View.GONE);
            if (medicoesAguaState == SCREEN_STATE_SYNC) {
                cbcHistoricoConsumoAgua.setVisibility(View.GONE);
                lilNoDataConsumoAgua.setVisibility(View.GONE);
                lilNoConnectionConsumoAgua.setVisibility(View.GONE);
                lilBuscandoConsumoAgua.setVisibility(View.VISIBLE);
            } else if (medicoesAguaState == SCREEN_STATE_SHOW) {
                // The spinner appears only with a shown chart, so the year cannot be changed while
                // loading, empty or failed.
                if (!medicoesAgua.keySet().isEmpty()) {
                    historicoConsumoSpnAno.setVisibility(View.VISIBLE);
                }
                lilNoDataConsumoAgua.setVisibility(View.GONE);
                lilNoConnectionConsumoAgua.setVisibility(View.GONE);
                lilBuscandoConsumoAgua.setVisibility(View.GONE);
                cbcHistoricoConsumoAgua.setVisibility(View.VISIBLE);
            } else if (medicoesAguaState == SCREEN_STATE_NO_DATA) {
                lilNoConnectionConsumoAgua.setVisibility(View.GONE);
                lilBuscandoConsumoAgua.setVisibility(View.GONE);
                cbcHistoricoConsumoAgua.setVisibility(View.GONE);
                lilNoDataConsumoAgua.setVisibility(View.VISIBLE);
            } else if (medicoesAguaState == SCREEN_STATE_NO_CONNECTION) {
                lilBuscandoConsumoAgua.setVisibility(View.GONE);
                cbcHistoricoConsumoAgua.setVisibility((View.GONE));
                lilNoDataConsumoAgua.setVisibility(View.GONE);
                lilNoConnectionConsumoAgua.setVisibility(View.VISIBLE);
            }
        } else if (tabHost.getCurrentTabTag().equals(TAB_ID_2)) {
            lilBuscandoConsumoAgua.setVisibility(View.GONE);
            cbcHistoricoConsumoAgua.setVisibility(View.GONE);
            lilNoDataConsumoAgua.setVisibility(View.GONE);
            lilNoConnectionConsumoAgua.setVisibility(View.GONE);
            historicoConsumoSpnAno.setVisibility(View.GONE);
            if (medicoesEsgotoState == SCREEN_STATE_SYNC) {
                cbcHistoricoConsumoEsgoto.setVisibility(View.GONE);
                lilNoDataConsumoEsgoto.setVisibility(View.GONE);
                lilNoConnectionConsumoEsgoto.setVisibility(View.GONE);
                lilBuscandoConsumoEsgoto.setVisibility(View.VISIBLE);
            } else if (medicoesEsgotoState == SCREEN_STATE_SHOW) {
                if (!medicoesEsgoto.keySet().isEmpty()) {
                    historicoConsumoSpnAno.setVisibility(View.VISIBLE);
                }
                lilNoDataConsumoEsgoto.setVisibility(View.GONE);
                lilNoConnectionConsumoEsgoto.setVisibility(View.GONE);
                lilBuscandoConsumoEsgoto.setVisibility(View.GONE);
                cbcHistoricoConsumoEsgoto.setVisibility(View.VISIBLE);
            } else if (medicoesEsgotoState == SCREEN_STATE_NO_DATA) {
                lilNoConnectionConsumoEsgoto.setVisibility(View.GONE);
                lilBuscandoConsumoEsgoto.setVisibility(View.GONE);
                cbcHistoricoConsumoEsgoto.setVisibility(View.GONE);
                lilNoDataConsumoEsgoto.setVisibility(View.VISIBLE);
            } else if (medicoesEsgotoState == SCREEN_STATE_NO_CONNECTION) {
                lilBuscandoConsumoEsgoto.setVisibility(View.GONE);
                cbcHistoricoConsumoEsgoto.setVisibility((View.GONE));
                lilNoDataConsumoEsgoto.setVisibility(View.GONE);
                lilNoConnectionConsumoEsgoto.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts or restarts the measurement load for the registration number over a range of whole
     * years ending with the current one.
     */
    private void getMedicoes(int matricula) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Date currentDate = new Date();

        // max_medicao_years counts the current year, so one is subtracted to get how many earlier
        // years to include.
        int anosAtras = callerActivity.getResources().getInteger(R.integer.max_medicao_years) - 1;
        // References are year followed by "00": with the current year Y and max_medicao_years 3,
        // minRef is Y-2 followed by "00" and maxRef is Y+1 followed by "00". Month "00" sorts
        // below every real month 01 to 12.
        String minRef = String.valueOf(Integer.valueOf(sdf.format(currentDate)) - anosAtras) + "00";
        String maxRef = String.valueOf(Integer.valueOf(sdf.format(currentDate)) + 1) + "00";

        Bundle args = new Bundle();
        args.putString(LOADER_ARG_KEY_ID_MATRICULA, String.valueOf(matricula));
        args.putString(LOADER_ARG_KEY_ID_MIN_REF, minRef);
        args.putString(LOADER_ARG_KEY_ID_MAX_REF, maxRef);

        LoaderManager loaderManager = callerActivity.getLoaderManager();
        // The existing loader decides between init and restart: restartLoader() replaces a loader
        // built with old arguments, so a new registration number or range takes effect.
        Loader<Object> loader = loaderManager.getLoader(MEDICOES_LOADER_ID);

        // forceLoad() is called in both branches so a load begins on each call.
        if (loader == null) {
            loaderManager.initLoader(MEDICOES_LOADER_ID, args, this).forceLoad();
        } else {
            loaderManager.restartLoader(MEDICOES_LOADER_ID, args, this).forceLoad();
        }
    }

    /**
     * Popup shown over a highlighted chart point, filled with the details of the measurement
     * attached to that entry.
     */
    class MedicaoMarker extends MarkerView {
        private final DecimalFormat df = new DecimalFormat("00000");
        private final SimpleDateFormat refFormatter = new SimpleDateFormat("MM/yyyy");
        /**
         * Holds the measurement last shown; each refreshContent() replaces it with the highlighted
         * entry's data.
         */
        Medicao medicao;

        TextView historicoConsumoGraphMarkerTxvReferencia, historicoConsumoGraphMarkerTxvHidrometro;
        TextView historicoConsumoGraphMarkerTxvLeitAtual, historicoConsumoGraphMarkerTxvLeitAnterior;
        TextView historicoConsumoGraphMarkerTxvConsMedido, historicoConsumoGraphMarkerTxvConsFaturado;
        TextView historicoConsumoGraphMarkerTxvLeitMedia;

        /**
         * Registering the chart lets getOffset() read its width to keep the popup inside it.
         */
        public MedicaoMarker(Chart chart, Context context, int layoutResource, Medicao m) {
            super(context, layoutResource);
            setChartView(chart);
            medicao = m;

            historicoConsumoGraphMarkerTxvReferencia = findViewById(R.id.historico_consumo_graph_marker_txv_referencia);
            historicoConsumoGraphMarkerTxvHidrometro = findViewById(R.id.historico_consumo_graph_marker_txv_hidrometro);
            historicoConsumoGraphMarkerTxvLeitAtual = findViewById(R.id.historico_consumo_graph_marker_txv_leit_atual);
            historicoConsumoGraphMarkerTxvLeitAnterior = findViewById(R.id.historico_consumo_graph_marker_txv_leit_anterior);
            historicoConsumoGraphMarkerTxvConsMedido = findViewById(R.id.historico_consumo_graph_marker_txv_cons_medido);
            historicoConsumoGraphMarkerTxvConsFaturado = findViewById(R.id.historico_consumo_graph_marker_txv_cons_faturado);
            historicoConsumoGraphMarkerTxvLeitMedia = findViewById(R.id.historico_consumo_graph_marker_txv_media);
        }

        /**
         * Fills the popup from the highlighted entry, so every entry given to the chart must carry
         * a Medicao as its data.
         */
        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            medicao = (Medicao) e.getData();

            historicoConsumoGraphMarkerTxvReferencia.setText("Referência: " + refFormatter.format(medicao.getReferencia()));
            
            // Without a meter number, the meter, both readings and the measured consumption show
            // the "sem_dados" text; billed consumption and average are shown in every case.
            if(medicao.getNrHidrometro() != null) {
                historicoConsumoGraphMarkerTxvHidrometro.setText("Hidrômetro: " + medicao.getNrHidrometro());
                // Readings are zero-padded to five digits, e.g. 123 becomes "00123".
                historicoConsumoGraphMarkerTxvLeitAtual.setText("Leit. Atual: " + df.format(medicao.getLeituraAtual()));
                historicoConsumoGraphMarkerTxvLeitAnterior.setText("Leit. Anterior: " + df.format(medicao.getLeituraAnterior()));
                historicoConsumoGraphMarkerTxvConsMedido.setText("Cons. Medido: " + String.valueOf(medicao.getConsumoMedido()));
            } else {
                historicoConsumoGraphMarkerTxvHidrometro.setText("Hidrômetro: " + callerActivity.getString(R.string.sem_dados));
                historicoConsumoGraphMarkerTxvLeitAtual.setText("Leit. Atual: " + callerActivity.getString(R.string.sem_dados));
                historicoConsumoGraphMarkerTxvLeitAnterior.setText("Leit. Anterior: " + callerActivity.getString(R.string.sem_dados));
                historicoConsumoGraphMarkerTxvConsMedido.setText("Cons. Medido: " + callerActivity.getString(R.string.sem_dados));
            }
            historicoConsumoGraphMarkerTxvConsFaturado.setText("Cons. Faturado: " + String.valueOf(medicao.getConsumoFaturado()));
            historicoConsumoGraphMarkerTxvLeitMedia.setText("Média: " + String.valueOf(medicao.getMedia()));
        }

        /**
         * Moves the popup left when it would cross the chart's right edge. Example: offset.x -50,
         * x 300, width 200, chart width 400 gives 450 > 400, so offset.x drops by 50 to -100.
         */
        @Override
        public MPPointF getOffset() {
            Chart chart = getChartView();

            MPPointF offset = super.getOffset();

            float x = getX();

            if ((offset.x + x + getWidth()) > chart.getWidth()) {
                offset.x -= ((offset.x + x + getWidth()) - chart.getWidth());
            }

            return offset;
        }
    }

    /**
     * Spinner adapter over year strings that uses the list passed in directly, not a copy, so the
     * sorted list from updateSpinner() is what it shows.
     */
    public class AnoMedicaoSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final Context context;
        /**
         * Replaced as a whole by setArrayValues(); the position returned by getItemId() points
         * into it.
         */
        private ArrayList<String> arrayValues;
        private LayoutInflater inflater;

        public AnoMedicaoSpinnerAdapter(Context context, ArrayList<String> arrayValues) {
            this.arrayValues = arrayValues;
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrayValues.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayValues.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public ArrayList<String> getArrayValues() {
            return arrayValues;
        }

        /**
         * Notifying after the swap makes the spinner re-query count and views, which
         * updateSpinner() relies on before changing the selection.
         */
        public void setArrayValues(ArrayList<String> arrayValues) {
            this.arrayValues = arrayValues;
            notifyDataSetChanged();
        }

        /**
         * Drop-down rows are inflated once and reused through the holder stored in the view's tag,
         * so the reuse branch assumes the view was created here.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            SpinnerViewHolder holder;
            // A recycled view already has its holder, so only the styling and the text are set
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_custom_combo_box, null);
                holder = new SpinnerViewHolder();

                holder.historicoConsumoSpnAnoTextView = convertView.findViewById(R.id.custom_combo_box);
                convertView.setTag(holder);
            } else {
                holder = (SpinnerViewHolder) convertView.getTag();
            }

            holder.historicoConsumoSpnAnoTextView.setTextSize(16f);
            holder.historicoConsumoSpnAnoTextView.setGravity(Gravity.CENTER);
            holder.historicoConsumoSpnAnoTextView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.historicoConsumoSpnAnoTextView.setTextColor(ContextCompat.getColor(context, R.color.white));

            holder.historicoConsumoSpnAnoTextView.setText(arrayValues.get(position));
            return convertView;
        }

        /**
         * The closed spinner view is built as a new TextView on every call, without recycling, and
         * carries a drop-down arrow on its right.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpinnerViewHolder holder;
            holder = new SpinnerViewHolder();

            holder.historicoConsumoSpnAnoTextView = new TextView(context);
            holder.historicoConsumoSpnAnoTextView.setTextSize(16f);
            holder.historicoConsumoSpnAnoTextView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.historicoConsumoSpnAnoTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.historicoConsumoSpnAnoTextView.setGravity(Gravity.CENTER);
            holder.historicoConsumoSpnAnoTextView.setText(arrayValues.get(position));
            holder.historicoConsumoSpnAnoTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(callerActivity, R.drawable.ic_spinner_drop_down), null);

            return holder.historicoConsumoSpnAnoTextView;
        }

        /**
         * Stored in a drop-down row's tag so a reused row can reach its text view without looking
         * it up again.
         */
        class SpinnerViewHolder {
            TextView historicoConsumoSpnAnoTextView;
        }
    }
}
