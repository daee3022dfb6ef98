package com.elmeza.radiolight;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;

import java.util.List;

/**
 * This class will store any data that needs to be accessed throughout the application.
 */
public class RadioLight extends Application {

    public static Object selectedActivity; 
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static RadioLight instance = null; 
    // Singleton instance - Created from the application and is public static
    // to be accessed by other classes through the getInstance() method.
	
    private static StationManager stationManager = null;
	
    // The url of the selected station, the current fragment id and the current station
    protected Url currentURL;
    public int currentFragmentId;
    public Station currentStation;
    
 // Saves the rss schedule
    private List<ScheduleEntryBean> rss = null;
    private List<ScheduleEntryBean> podcast = null;
    private List<PanelBean> panels = null;
    /**
     * Starts null. Screens call equals on it, so it must be set before they open.
     */
    public String currentTheme = null;
    public String customURL = null;
    // stores the station background image
    public BitmapDrawable background = null; 
    
    // Stores the gateway
    public Gateway gateway = null;
    
    // Get instance of PlayerService
    public PlayerService playerService = null;
	
    public boolean alarmDismissed = false;
	
    public boolean playerRunning = false;
    
    public RadioLight() {
    
    }
	
    public static RadioLight getInstance(){
        return instance;
    }
	
    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
        // Built directly here. getPlayerService falls back to PlayerService.getInstance only if
        // this field is null.
        playerService = new PlayerService("PlayerService");
    }
	
    // Our getters and setters, separate from the Activity lifecycle methods
    
    public StationManager getStationManager() {
        if(stationManager == null) {
            stationManager = StationManager.getInstance(this);
        }
        return stationManager;
    }    
    
    public PlayerService getPlayerService() {
        if(playerService == null) {
            playerService = PlayerService.getInstance();
        }
        return playerService;
    }
    
    /**
     * If no manager exists yet, this builds one with the no-argument constructor and not through
     * StationManager.getInstance. With no station selected, it defaults to station 0.
     */
    public Station getCurrentStation() {
        if(stationManager == null) {
            stationManager = new StationManager();
        }
        if(currentStation == null) {
            currentStation = stationManager.getStation(0);
        }
        return currentStation;
    }
	

	
    public static Object getSelectedActivity() {
        return selectedActivity;
    }
    public static void setSelectedActivity(Object selectedActivity) {
    	RadioLight.selectedActivity = selectedActivity;
    }
    
    public Url getCurrentURL(){
    	return currentURL;
    }
    
    public void setCurrentURL(Url newUrl) {
    	this.currentURL = newUrl;
    }
    
    public int getCurrentFragmentId() {
        return currentFragmentId;
    }
    public void setCurrentFragmentId(int currentFragmentId) {
        this.currentFragmentId = currentFragmentId;
    }
        
    public void setCurrentStation(Station currentStation) {
        this.currentStation = currentStation;
    }
        
    public String getCurrentTheme(){
        return currentTheme;
    }

    public void setCurrentTheme(String theme){
        this.currentTheme = theme;
    }
    public List<ScheduleEntryBean> getRss() {
        return rss;
    }

    /**
     * Stores the reference as given. The schedule screens read this list directly and re-read it
     * after each download.
     */
    public void setRss(List<ScheduleEntryBean> rss) {
        this.rss = rss;
    }

    public List<ScheduleEntryBean> getPodcast() {
        return podcast;
    }

    public void setPodcast(List<ScheduleEntryBean> podcast) {
        this.podcast = podcast;
    }
    
    public String getCustomURL() {
        return customURL;
    }
    
    public void setCustomURL(String customURL) {
        this.customURL = customURL;
    }

    public List<PanelBean> getPanels() {
        return panels;
    }

    public void setPanels(List<PanelBean> panels) {
        this.panels = panels;
    }

	/**
	 * @return the background
	 */
	public BitmapDrawable getBackground() {
		return background;
	}

	/**
	 * @param background the background to set
	 */
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	

}
