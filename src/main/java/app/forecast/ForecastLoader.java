/*
 * Both loaders follow one shape. Each wraps its work in a Task given to authorize, builds a
 * four-entry parameter map signed by signParams, picks an endpoint from the requested span,
 * fetches through the WeatherClient singleton, and parses only the first returned string, split
 * into lines. Within a line, marker prefixes are tested in sequence on the same variable, so a
 * block that consumes its prefix leaves the remainder to be tested for the next marker. Results go
 * straight into the handler's SecondFragment, which both methods treat as shared UI state, and are
 * then written to Storage under a fixed key per method.
 */
package app.forecast;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.heweather.owp.view.horizonview.HourlyForecastView;
import com.garnobex.newcalendar.SecondFragment;

import app.api.CityApi;
import app.config.ApiConfig;
import app.model.forecast.ForecastResponse;
import app.model.forecast.ForecastWrapper;
import app.model.option.Language;
import app.model.option.ResponseCode;
import app.model.option.UnitSystem;
import app.weather.WeatherClient;
import com.app.weather.util.Settings;
import com.app.weather.util.Storage;
import calendar.weather.ForecastHandler;
import calendar.weather.FragmentRef;
import calendar.weather.HourlyHandler;
import format.TextFormat;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads multi-day and hourly forecasts through authorize, parses the line-based response, hands
 * results to the SecondFragment held by the handler, then stores them.
 */
public class ForecastLoader extends BaseLoader {
    
    public ForecastLoader(Context context) {
        super(context);
    }
    
    /**
     * The callback must be a ForecastHandler, because every outcome casts it to one. A null
     * callback drops the result silently. Only an OK status reaches the fragment and storage, and
     * any other status reaches onError.
     */
    public void loadForecast(final String location, final Language locale, final UnitSystem unit, final int days, final CityApi.ForecastCallback callback) {
        authorize(new Task() {
            @Override
            public void run() {
                // These are the same four entries that loadHourly and NowWeatherRequest send, and
                // signParams receives the map only once all of them are present.
                Map<String, String> params = new HashMap<String, String>();
                params.put("location", location);
                params.put("lang", locale.code);
                params.put("unit", unit.label);
                params.put("gzip", "y");
                signParams(params);
                
                // This value stays the endpoint whenever days is not 3, 7, 10 or 15.
                String url = StringUtils.join(new StringBuilder(), ApiConfig.baseUrl, "weather/3d");
                switch (days) {
                    case 3: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/3d").toString();
                        break;
                    }
                    case 7: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/7d").toString();
                        break;
                    }
                    case 10: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/10d").toString();
                        break;
                    }
                    case 15: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/15d").toString();
                        break;
                    }
                }

            	WeatherClient.getInstance().fetchWeather(url, params, new JsonCallback<String>() {
	    			
	    			@Override
	    			public void onSuccess(List<String> results) {
	    				// A null or empty result list neither reaches the fragment nor calls
	    				// onError.
	    				if (results != null && results.size() > 0) {
	    					String line = results.get(0);
	    					// Only the first string is read, and any further entries in results
	    					// are ignored.
	    					String[] dimension = line.split("\n");
	    					
	    				    ForecastResponse forecast = new ForecastResponse();
	    				    List<ForecastResponse.ForecastItem> forecasts = new ArrayList<ForecastResponse.ForecastItem>();
	    				    List<String> rs = new ArrayList<String>();
	    				    List<String> rl = new ArrayList<String>();
	    				    
	    				    for (int i = 0; i < dimension.length; i++) {
	    				    	String demi = dimension[i];
	    				        // The whole first line becomes the status, and it is still tested
	    				        // for markers below like any other line.
	    				        if (i == 0) {
	    				        	forecast.status = demi;
	    				        }
	    				        if (demi.startsWith("B")) {
	    				        	demi = demi.substring(1);
	    				        	// each field starts with its length as two hex digits
	    				        	for (int j = 0; j < 2; j++) {
	    				        		// An exhausted remainder is treated as a zero-length
	    				        		// field, so both reads always run.
	    				        		if (TextUtils.isEmpty(demi)) {
	    				        			demi = "00";
	    				        		}
	    				        		// Example: the remainder "03abc05hello" reads size 3 and
	    				        		// "abc", then size 5 and "hello", leaving "". A non-hex
	    				        		// pair throws NumberFormatException, and a length past the
	    				        		// end of the text throws StringIndexOutOfBoundsException;
	    				        		// both escape onSuccess.
	    				        		int size = Integer.valueOf(demi.substring(0, 2), 16);
	    				        		String _location = "";
	    				        		if (size > 0) {
	    				        			_location = demi.substring(2, size + 2);
	    				        		}
	    				        		// After the two fields, the rest of the line is what the
	    				        		// F, RS and RL tests below see.
	    				        		demi = demi.substring(2 + size);
	    				        	}
	    				        }
	    				        if (demi.startsWith("F")) {
	    				        	demi = demi.substring(1);
	    				        	// String.split drops trailing empty pieces, so a line ending
	    				        	// in "|" adds no empty item.
	    				        	String[] _forecasts = demi.split("\\|");
	    				        	for (int j = 0; j < _forecasts.length; j++) {
	    				        		ForecastResponse.ForecastItem forecastItem = new ForecastResponse.ForecastItem();
	    				        		
	    				        		String item = _forecasts[j];
		    				        	// Each item holds 26 length-prefixed fields read in order,
		    				        	// and only positions 6, 7, 8 and 10 are kept. Each field's
		    				        	// position alone decides which ForecastItem member it
		    				        	// fills, so every earlier length must be read to stay
		    				        	// aligned.
		    				        	for (int k = 0; k < 26; k++) {
		    				        		// Once an item runs out, each remaining field reads as
		    				        		// "00" and therefore ends up null.
		    				        		if (TextUtils.isEmpty(item)) {
		    				        			item = "00";
		    				        		}
		    				        		int size = Integer.valueOf(item.substring(0, 2), 16);
		    				        		String _location = "";
		    				        		if (size > 0) {
		    				        			_location = item.substring(2, size + 2);
		    				        		}
		    				        		// Empty fields become null, so unfilled ForecastItem
		    				        		// members are null rather than "".
		    				        		if (TextUtils.isEmpty(_location)) {
		    				        			_location = null;
		    				        		}
		    				        		item = item.substring(2 + size);
		    				        		switch (k) {
			    				        		case 6: {
			    				        			forecastItem.date = _location;
			    				        			break;
			    				        		}
			    				        		case 7: {
			    				        			forecastItem.text = _location;
			    				        			break;
			    				        		}
			    				        		case 8: {
			    				        			forecastItem.minTemp = _location;
			    				        			break;
			    				        		}
			    				        		case 10: {
			    				        			forecastItem.maxTemp = _location;
			    				        			break;
			    				        		}
		    				        		}
		    				        	}
	    				        		
		    				        	forecasts.add(forecastItem);
	    				        	}
	    				        }
	    				        // Because demi may already have lost a B or F prefix, RS and RL
	    				        // are also recognised right after those blocks on the same line.
	    				        if (demi.startsWith("RS")) {
	    				        	demi = demi.substring(2);
	    				        	String[] _rs = demi.split("\\|");
	    				        	rs.addAll(Arrays.asList(_rs));
	    				        }
	    				        if (demi.startsWith("RL")) {
	    				        	demi = demi.substring(2);
	    				        	String[] _rl = demi.split("\\|");
	    				        	rl.addAll(Arrays.asList(_rl));
	    				        }
	    				    }
	    				    
	    				    // This is set even when no F line was present, which leaves an empty
	    				    // list rather than null.
	    				    forecast.forecasts = forecasts;
	    				    
	    				    if (callback != null) {
	                            // An empty or non-OK first line makes a successful fetch report
	                            // through onError.
	                            if (!TextUtils.isEmpty(forecast.status)) {
	                                ForecastHandler handler = (ForecastHandler) callback;
	                                // Case-insensitive match with ResponseCode.OK.code.
	                                // handler.ref.fragment must be a SecondFragment, and
	                                // showForecast runs before the "weatherForecast" write, so an
	                                // exception there skips storage.
	                                if (ResponseCode.OK.code.equalsIgnoreCase(forecast.status)) {
	                                    ((SecondFragment) handler.ref.fragment).showForecast(forecast);
	                                    FragmentRef ref = handler.ref;
	                                    Storage.write(ref.context, "weatherForecast", forecast);
	                                } else {
	                                    // The message embeds the raw status, so a status line
	                                    // "ERR" gives " Weather data status ERR ".
	                                    handler.onError(new RuntimeException(" Weather data status " + forecast.status + " "));
	                                }
	                            } else {
	                                ((ForecastHandler) callback).onError(new RuntimeException(" Weather data is empty "));
	                            }
	                        }
	    				    
	    				}
	    			}
	    				        
					@Override
					public void onFailure(Throwable throwable) {
                        // Transport failures pass the Throwable through unwrapped, unlike the
                        // status errors, which are new RuntimeExceptions.
                        if (callback != null) {
                            ((ForecastHandler) callback).onError(throwable);
                        }
					}
    				        
				});
            }
        });
    }
    
    /**
     * Counterpart of loadForecast for hourly data. The callback must be an HourlyHandler because
     * each outcome casts it to one, and a null callback drops every result.
     */
    public void loadHourly(final String location, final Language locale, final UnitSystem unit, final int hours, final CityApi.ErrorHandler callback) {
        authorize(new Task() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("location", location);
                params.put("lang", locale.code);
                params.put("unit", unit.label);
                params.put("gzip", "y");
                signParams(params);
                
                // This value is kept whenever hours is not 24, 72 or 168.
                String url = StringUtils.join(new StringBuilder(), ApiConfig.baseUrl, "weather/24h");
                switch (hours) {
                    case 24: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/24h").toString();
                        break;
                    }
                    case 72: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/72h").toString();
                        break;
                    }
                    case 168: {
                        url = new StringBuilder().append(ApiConfig.baseUrl).append("weather/168h").toString();
                        break;
                    }
                }

            	WeatherClient.getInstance().fetchWeather(url, params, new JsonCallback<String>() {
	    			
	    			@Override
	    			public void onSuccess(List<String> results) {
	    				// Null or empty results end here without calling back.
	    				if (results != null && results.size() > 0) {
	    					String line = results.get(0);
	    					String[] dimension = line.split("\n");
	    					
	    				    ForecastWrapper forecast = new ForecastWrapper();
	    				    List<ForecastWrapper.ForecastEntry> entries = new ArrayList<ForecastWrapper.ForecastEntry>();
	    				    List<String> rs = new ArrayList<String>();
	    				    List<String> rl = new ArrayList<String>();
	    				    
	    				    for (int i = 0; i < dimension.length; i++) {
	    				    	String demi = dimension[i];
	    				        if (i == 0) {
	    				        	forecast.status = demi;
	    				        }
	    				        if (demi.startsWith("B")) {
	    				        	demi = demi.substring(1);
	    				        	// each field starts with its length as two hex digits
	    				        	for (int j = 0; j < 2; j++) {
	    				        		if (TextUtils.isEmpty(demi)) {
	    				        			demi = "00";
	    				        		}
	    				        		int size = Integer.valueOf(demi.substring(0, 2), 16);
	    				        		String _location = "";
	    				        		if (size > 0) {
	    				        			_location = demi.substring(2, size + 2);
	    				        		}
	    				        		demi = demi.substring(2 + size);
	    				        	}
	    				        }
	    				        // H lines hold "|"-separated entries of 14 length-prefixed fields
	    				        // each, read like the forecast items above; positions 0, 1 and 2
	    				        // fill date, text and temp.
	    				        if (demi.startsWith("H")) {
	    				        	demi = demi.substring(1);
	    				        	String[] _forecasts = demi.split("\\|");
	    				        	for (int j = 0; j < _forecasts.length; j++) {
	    				        		ForecastWrapper.ForecastEntry forecastEntry = new ForecastWrapper.ForecastEntry();
	    				        		
	    				        		String item = _forecasts[j];
		    				        	for (int k = 0; k < 14; k++) {
		    				        		if (TextUtils.isEmpty(item)) {
		    				        			item = "00";
		    				        		}
		    				        		int size = Integer.valueOf(item.substring(0, 2), 16);
		    				        		String _location = "";
		    				        		if (size > 0) {
		    				        			_location = item.substring(2, size + 2);
		    				        		}
		    				        		// Empty fields become null, and a null date later
		    				        		// makes the hour lookup throw NullPointerException.
		    				        		if (TextUtils.isEmpty(_location)) {
		    				        			_location = null;
		    				        		}
		    				        		item = item.substring(2 + size);
		    				        		switch (k) {
			    				        		case 0: {
			    				        			forecastEntry.date = _location;
			    				        			break;
			    				        		}
			    				        		case 1: {
			    				        			forecastEntry.text = _location;
			    				        			break;
			    				        		}
			    				        		case 2: {
			    				        			forecastEntry.temp = _location;
			    				        			break;
			    				        		}
		    				        		}
		    				        	}
	    				        		
		    				        	entries.add(forecastEntry);
	    				        	}
	    				        }
	    				        if (demi.startsWith("RS")) {
	    				        	demi = demi.substring(2);
	    				        	String[] _rs = demi.split("\\|");
	    				        	rs.addAll(Arrays.asList(_rs));
	    				        }
	    				        if (demi.startsWith("RL")) {
	    				        	demi = demi.substring(2);
	    				        	String[] _rl = demi.split("\\|");
	    				        	rl.addAll(Arrays.asList(_rl));
	    				        }
	    				    }
	    				    
	    				    forecast.entries = entries;
	    				    
	    				    if (callback != null) {
	                            if (!TextUtils.isEmpty(forecast.status)) {
	                                HourlyHandler handler = (HourlyHandler) callback;
	                                if (ResponseCode.OK.code.equalsIgnoreCase(forecast.status)) {
	                                    SecondFragment fragment = (SecondFragment) handler.ref.fragment;
	                                    List<ForecastWrapper.ForecastEntry> hourly = forecast.entries;
	                                    // With no entries, the view, the labels and isDay stay
	                                    // untouched, but the loaded count below still advances and
	                                    // the data is still stored.
	                                    if (hourly != null && !hourly.isEmpty()) {
	                                        ArrayList<ForecastWrapper.ForecastEntry> shown = new ArrayList<ForecastWrapper.ForecastEntry>();
	                                        // Caps the shown list at 24 entries, so 30 entries
	                                        // give 24 and 10 give 10.
	                                        int count = hourly.size() > 23 ? 24 : hourly.size();
	                                        for (int i = 0; i < count; i++) {
	                                            ForecastWrapper.ForecastEntry entry = hourly.get(i);
	                                            shown.add(entry);
	                                            String time = entry.date;
	                                            // hour digits of the forecast time decide the day or night icon
	                                            int hour = Integer.parseInt(time.substring(time.length() - 11, time.length() - 9));
	                                            // For a date of length 25 the hour is substring(14,
	                                            // 16), and a date shorter than 11 characters throws.
	                                            // Hours 6 through 19 inclusive count as day, so 19
	                                            // gives "d" and 20 gives "n".
	                                            boolean day = hour >= 6 && hour <= 19;
	                                            // The suffix is appended to temp on the shared entry
	                                            // objects, so the data stored below carries it too.
	                                            entry.temp = StringUtils.concat(entry.temp, day ? "d" : "n");
	                                            if (i == 0) {
	                                                // Only the first shown entry sets the fragment's day
	                                                // flag.
	                                                fragment.isDay = day;
	                                            }
	                                        }
	                                        
	                                        // The range comes from each entry's text parsed as an
	                                        // integer, so a null or non-numeric text throws
	                                        // NumberFormatException here.
	                                        int highest = Integer.parseInt(shown.get(0).text);
	                                        int lowest = highest;
	                                        for (int i = 0; i < shown.size(); i++) {
	                                            int temp = Integer.parseInt(shown.get(i).text);
	                                            lowest = Math.min(temp, lowest);
	                                            highest = Math.max(temp, highest);
	                                        }
	                                        fragment.hourlyForecastView.setHighestTemp(highest);
	                                        fragment.hourlyForecastView.setLowestTemp(lowest);
	                                        // Equal extremes, for example all 20, give the view a
	                                        // range of 19 to 20 so that high and low differ, while
	                                        // the labels below still show 20 for both.
	                                        if (highest == lowest) {
	                                            fragment.hourlyForecastView.setLowestTemp(lowest - 1);
	                                        }
	                                        
	                                        HourlyForecastView view = fragment.hourlyForecastView;
	                                        view.entries = shown;
	                                        int size = shown.size();
	                                        // entryCount is static, so this count is shared by
	                                        // every HourlyForecastView.
	                                        HourlyForecastView.entryCount = size;
	                                        view.iconChanges = new ArrayList<Integer>();
	                                        // positions where the icon changes, plus the last one
	                                        String lastIcon = "";
	                                        // Since lastIcon starts as "", index 0 is recorded
	                                        // whenever there is more than one entry. Example:
	                                        // temps 12d, 12d, 13d, 13n give 0 and 2 in the loop,
	                                        // the last index 3 is skipped there, and 3 is then
	                                        // appended, giving [0, 2, 3]. A single entry yields
	                                        // [0].
	                                        int index = 0;
	                                        for (ForecastWrapper.ForecastEntry entry : shown) {
	                                            if (!entry.temp.equals(lastIcon) && index != size - 1) {
	                                                view.iconChanges.add(index);
	                                                lastIcon = entry.temp;
	                                            }
	                                            index++;
	                                        }
	                                        view.iconChanges.add(size - 1);
	                                        // The redraw is requested only after both entries and
	                                        // iconChanges are set.
	                                        view.invalidate();
	                                        
	                                        fragment.highTempText.setText(highest + "\u00b0");
	                                        fragment.lowTempText.setText(lowest + "\u00b0");
	                                        // When Settings.brand matches the tested literal, both
	                                        // labels are overwritten with TextFormat.formatNumber
	                                        // output.
	                                        if (Settings.brand.equals("hua")) {
	                                            fragment.highTempText.setText(TextFormat.formatNumber(String.valueOf(highest)) + "\u00b0");
	                                            fragment.lowTempText.setText(TextFormat.formatNumber(String.valueOf(lowest)) + "\u00b0");
	                                        }
	                                    }
	                                    // This runs for every OK response, even one with no
	                                    // entries. The loading view hides only when the count
	                                    // equals requestCount, and non-OK or failed loads never
	                                    // increment it.
	                                    int loaded = ++fragment.loadedCount;
	                                    if (fragment.requestCount == loaded) {
	                                        fragment.loadingView.setVisibility(View.GONE);
	                                    }
	                                    // Stored under "weatherHourly" after the view update,
	                                    // including the d/n suffixes added to temp.
	                                    Storage.write(handler.ref.context, "weatherHourly", forecast);
	                                } else {
	                                    handler.onError(new RuntimeException(" Weather data status " + forecast.status + " "));
	                                }
	                            } else {
	                                ((HourlyHandler) callback).onError(new RuntimeException(" Weather data is empty "));
	                            }
                            }
	    				}
	    			}
	    				        
					@Override
					public void onFailure(Throwable throwable) {
						// Failures reach onError as the original Throwable, not wrapped.
						if (callback != null) {
		                    ((HourlyHandler) callback).onError(throwable);
		                }
					}
    				        
				});
            }
        });
    }
    
}
