/*
 * Fetches current conditions as a BaseLoader.Task that CoordinateWeatherCallback builds and hands
 * to ForecastLoader.authorize. run uses the loader only for signParams and requests the
 * "weather/now" endpoint through the WeatherClient singleton. It parses the first returned string
 * with the same line and length-prefixed field scheme as ForecastLoader. An OK result is pushed to
 * the handler's SecondFragment before it is stored under "weatherNow". The callback must be a
 * NowHandler, because every outcome casts it to one.
 */
package app.forecast;

import android.text.TextUtils;

import com.garnobex.newcalendar.SecondFragment;

import app.api.CityApi;
import app.config.ApiConfig;
import app.model.forecast.NowResponse;
import app.model.option.Language;
import app.model.option.ResponseCode;
import app.model.option.UnitSystem;
import app.weather.WeatherClient;
import com.app.weather.util.Storage;
import calendar.weather.NowHandler;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NowWeatherRequest implements BaseLoader.Task {
    public final ForecastLoader loader;
    public final String location;
    public final Language locale;
    public final UnitSystem unit;
    public final CityApi.NowWeatherCallback callback;
    
    public NowWeatherRequest(ForecastLoader loader, String location, Language locale, UnitSystem unit, CityApi.NowWeatherCallback callback) {
        this.loader = loader;
        this.location = location;
        this.locale = locale;
        this.unit = unit;
        this.callback = callback;
    }
    
    /**
     * Each call builds a fresh map and sends a new request, so running the task twice fetches
     * twice.
     */
    @Override
    public void run() {
        Map<String, String> params = new HashMap<String, String>();
                    	params.put("location", location);
                    	params.put("lang", locale.code);
                    	params.put("unit", unit.label);
                    	params.put("gzip", "y");
                    	// Called after all four entries are in the map, matching ForecastLoader's
                    	// own tasks.
                    	loader.signParams(params);
                    	
                        WeatherClient.getInstance().fetchWeather(StringUtils.join(new StringBuilder(), ApiConfig.baseUrl, "weather/now"), params,
                        		new JsonCallback<String>() {
        	    			
        	    			@Override
        	    			public void onSuccess(List<String> results) {
        	    				// A null or empty result list ends with no callback at all.
        	    				if (results != null && results.size() > 0) {
        	    					String line = results.get(0);
        	    					String[] dimension = line.split("\n");
        	    					
        	    				    NowResponse now = new NowResponse();
        	    				    NowResponse.NowDetails nowDetails = new NowResponse.NowDetails();
        	    				    List<String> rs = new ArrayList<String>();
        	    				    List<String> rl = new ArrayList<String>();
        	    				    
        	    				    for (int i = 0; i < dimension.length; i++) {
        	    				    	String demi = dimension[i];
        	    				        // The first line becomes the status and is still tested
        	    				        // for markers below.
        	    				        if (i == 0) {
        	    				        	now.status = demi;
        	    				        }
        	    				        if (demi.startsWith("B")) {
        	    				        	demi = demi.substring(1);
        	    				        	// each field starts with its length as two hex digits
        	    				        	for (int j = 0; j < 2; j++) {
        	    				        		// An exhausted remainder reads as "00", a
        	    				        		// zero-length field, so both reads always run; for
        	    				        		// example, "02ab01c" yields "ab" and then "c".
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
        	    				        // Unlike F and H, the N block is one record rather than
        	    				        // "|"-separated items. Its 15 length-prefixed fields are
        	    				        // read in order, positions 1, 3, 4, 6, 7, 9 and 10 are
        	    				        // kept, and the other positions are read only to stay
        	    				        // aligned.
        	    				        if (demi.startsWith("N")) {
        	    				        	demi = demi.substring(1);
        	    				        	for (int j = 0; j < 15; j++) {
        	    				        		if (TextUtils.isEmpty(demi)) {
        	    				        			demi = "00";
        	    				        		}
        	    				        		// A non-hex length, or a length running past the end
        	    				        		// of the text, throws out of onSuccess.
        	    				        		int size = Integer.valueOf(demi.substring(0, 2), 16);
        	    				        		String _location = "";
        	    				        		if (size > 0) {
        	    				        			_location = demi.substring(2, size + 2);
        	    				        		}
        	    				        		// Empty fields become null, so missing values appear
        	    				        		// as null members of NowDetails.
        	    				        		if (TextUtils.isEmpty(_location)) {
        	    				        			_location = null;
        	    				        		}
        	    				        		demi = demi.substring(2 + size);
        		    				        	switch (j) {
        		    				        		case 1: {
        		    				        			nowDetails.obsTime = _location;
        		    				        			break;
        		    				        		}
        		    				        		case 3: {
        		    				        			nowDetails.temp = _location;
        		    				        			break;
        		    				        		}
        		    				        		case 4: {
        		    				        			nowDetails.feelsLike = _location;
        		    				        			break;
        		    				        		}
        		    				        		case 6: {
        		    				        			nowDetails.humidity = _location;
        		    				        			break;
        		    				        		}
        		    				        		case 7: {
        		    				        			nowDetails.windDir = _location;
        		    				        			break;
        		    				        		}
        		    				        		case 9: {
        		    				        			nowDetails.windScale = _location;
        		    				        			break;
        		    				        		}
        		    				        		case 10: {
        		    				        			nowDetails.precip = _location;
        		    				        			break;
        		    				        		}
        		    				        	}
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
        	    				    
        	    				    // Assigned even without an N line, which leaves a NowDetails
        	    				    // whose members are all null.
        	    				    now.now = nowDetails;
        	    				    
        	    				    if (callback != null) {
        	                            // An empty or non-OK status turns a successful fetch
        	                            // into onError.
        	                            if (!TextUtils.isEmpty(now.status)) {
        	                                NowHandler handler = (NowHandler) callback;
        	                                // Case-insensitive comparison with
        	                                // ResponseCode.OK.code. showNow runs before
        	                                // Storage.write, so if it throws, nothing is stored.
        	                                if (ResponseCode.OK.code.equalsIgnoreCase(now.status)) {
        	                                    ((SecondFragment) handler.ref.fragment).showNow(now);
        	                                    Storage.write(handler.ref.context, "weatherNow", now);
        	                                } else {
        	                                    // Carries the raw status text, so "ERR" gives "
        	                                    // Weather data status ERR ".
        	                                    handler.onError(new RuntimeException(" Weather data status " + now.status + " "));
        	                                }
        	                            } else {
        	                                ((NowHandler) callback).onError(new RuntimeException(" Weather data is empty "));
        	                            }
        	    				    }
        	    				}
        	    			}
        	    				        
        					@Override
        					public void onFailure(Throwable throwable) {
                                // A transport failure reaches onError as the original Throwable,
                                // and a null callback drops it.
                                if (callback != null) {
                                    ((NowHandler) callback).onError(throwable);
                                }
        					}
        				        
        				});
    }
    
}
