package com.fennotor.android.display.nutrition;

import android.content.Intent;

import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.api.DeleteFoodResponse;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.FoodListResponse;
import com.fennotor.android.display.api.FrequentFoodResponse;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.MealListResponse;
import com.fennotor.android.display.api.MealResponse;
import com.fennotor.android.display.api.MetaMeal;
import com.fennotor.android.display.api.MetaMealListResponse;
import com.fennotor.android.display.api.Recipe;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.http.CustomFoodListCommand;
import com.fennotor.android.display.http.DeleteFoodCommand;
import com.fennotor.android.display.http.FrequentFoodCommand;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.MealCommand;
import com.fennotor.android.display.http.MealListCommand;
import com.fennotor.android.display.http.MetaMealListCommand;
import com.fennotor.android.display.http.SaveMealCommand;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Responsible for retrieving nutrition data from the server asynchronously and (when available)
 * notifying registered callbacks.
 * <p/>
 * This class contains a local cache of certain nutrition data items so that data can be immediately
 * made available to callers and registered listeners when it is already in the cache.
 * <p/>
 * Meals are cached per day, meta meals are cached for a small range of days, and custom and
 * frequent foods are kept once loaded.
 */
public class NutritionManager {

    private static final Logger logger = Logger.getInstance(NutritionManager.class);

    /**
     * The number of meta meal sets to cache
     */
    private static final int META_MEAL_CACHE_LIMIT = 3;

    /**
     * The number of days to cache meals for
     */
    private static final int MEAL_CACHE_LIMIT = 1;

    //the broadcast watched by the widget receiver
    public static final String ACTION_NUTRITION_UPDATE = "com.fennotor.android.NUTRITION_UPDATE";

    private final HttpManager httpManager;

    private static NutritionManager instance;

    //sorted meta meal cache
    private TreeMap<String, List<MetaMeal>> metaMealCache;

    //date->meals cache
    private Map<String, List<Meal>> mealCache;

    //a list of all registered meal listeners
    private List<MealListener> mealListeners;

    //a list of registered meta meal listeners
    private List<MetaMealListListener> metaMealListListener;

    //a list of all registered custom food listeners
    private List<CustomFoodChangeListener> customFoodListeners;

    //the user's custom foods
    private List<Food> customFoods;

    //the user's custom recipes
    private List<Recipe> recipes;

    //the current food
    private Food food;


    //the user's frequent foods
    private Map<String, List<Food>> frequentFoods;

    //signal if the custom foods and the frequent foods have been initialized or loaded
    private boolean mIsCustomLoaded = false;
    private boolean mIsFrequentLoaded = false;

    private NutritionManager() {
        logger.d("instantiating new NutritionManager");

        httpManager = DisplayApplication.getSingleton().getHttpManager();

        init();
    }

    /**
     * Lazily creates the shared instance; synchronized on the class so concurrent first calls
     * build only one manager.
     */
    public static synchronized NutritionManager getInstance() {
        if (instance == null) {
            instance = new NutritionManager();
        }
        return instance;
    }


    /**
     * Always replaces the current instance with a fresh one, fully destroying any existing one
     * first so its caches are dropped.
     */
    public static synchronized void createInstance() {
        if (instance != null) {
            destroyInstance(true);
        }

        instance = new NutritionManager();
    }


    /**
     * A partial destroy (fullDestroy false) drops only the custom foods, recipes and frequent
     * foods and keeps the instance and its meal and meta meal caches; only a full destroy also
     * clears those caches and nulls the instance so the next getInstance builds a new one.
     */
    public static synchronized void destroyInstance(boolean fullDestroy) {
        if (instance != null) {
            logger.d("Destroying nutrition manager instance.  Full destroy = " + fullDestroy);

            if (instance.frequentFoods != null) {
                instance.frequentFoods.clear();
                instance.frequentFoods = null;
            }

            if (instance.customFoods != null) {
                instance.customFoods.clear();
                instance.customFoods = null;
            }

            if (instance.recipes != null) {
                instance.recipes.clear();
                instance.recipes = null;
            }
            instance.mIsCustomLoaded = false;
            instance.mIsFrequentLoaded = false;

            // if this is a full destroy then clear out the current caches
            if (fullDestroy) {

                if (instance.mealCache != null) {
                    instance.mealCache.clear();
                    instance.mealCache = null;
                }

                if (instance.metaMealCache != null) {
                    instance.metaMealCache.clear();
                    instance.metaMealCache = null;
                }
                instance = null;
            }

        }

    }


    /**
     * Initializes the caches.
     */
    private void init() {
        initMetaMealCache();
        initMealCache();
    }


/*
**
*  Methods used for retrieving and caching meta meal data
*/

    private void initMetaMealCache() {
        metaMealCache = new TreeMap<String, List<MetaMeal>>();
    }


    /**
     * Returns the cached MetaMeal list for the date (or an empty list if none is cached) and always
     * requests a fresh list from the server; listeners are notified when it arrives.
     */
    public synchronized List<MetaMeal> getMetaMealList(String date, Boolean internetActive) {
        // Read the cache before requesting a reload so the caller gets whatever was cached; the
        // reply only reaches listeners later.
        List<MetaMeal> returnMetas = metaMealCache.get(date);

        loadMetaMealList(date, true);

        if (returnMetas == null) {
            returnMetas = new ArrayList<MetaMeal>();
        }

        return returnMetas;
    }


    /**
     * Listeners may be notified twice for one call: once now from the cache and again when the
     * server reply arrives.
     */
    public synchronized void getMetaMealListAsync(final String date, final Boolean internetActive) {
        //synchronously check to see it exists in the cache and if so notify the listener
        List<MetaMeal> returnMetas = metaMealCache.get(date);
        if (returnMetas != null) {
            notifyMetaMealListeners(returnMetas, date);
        }

        //always request a fresh list asynchronously
        loadMetaMealList(date, true);
    }


    /**
     * Will update meta meal information for a given day using a list of MetaMeals.
     * Also responsible for purging old meta meal data that falls out of the scope of the cache.
     * This method checks the range of sorted meta meals and removes those that are no longer needed.
     *
     * @param date - The day/month/year to place the metaMealList in
     * @param list - The metaMealList to put in the cache
     */
    private synchronized void updateMetaMealCache(String date, List<MetaMeal> list) {

        if (logger.isDebugEnabled()) {
            logger.d("updating meta meal cache for " + date);
        }

        // Trimming only starts once more than META_MEAL_CACHE_LIMIT dates are held, so the cache
        // can reach 4 entries before one is dropped, and at most one entry is removed per call.
        // Keys are compared as strings, so the date format must sort lexically in date order.
        if (metaMealCache.keySet().size() > META_MEAL_CACHE_LIMIT) {
            String firstKey = metaMealCache.firstKey();
            String lastKey = metaMealCache.lastKey();

            // Moving forward past the newest cached date drops the oldest date; e.g. keys
            // 01,02,03,04 and date 05 removes 01.
            if (lastKey.compareTo(date) < 0) {
                metaMealCache.remove(firstKey);

                if (logger.isDebugEnabled()) {
                    logger.d("removed meta meal from cache " + firstKey);
                }
            }

            // Moving back before the oldest cached date drops the newest; a date inside the cached
            // range removes nothing.
            if (firstKey.compareTo(date) > 0) {
                metaMealCache.remove(lastKey);

                if (logger.isDebugEnabled()) {
                    logger.d("removed meta meal from cache " + lastKey);
                }
            }
        }

        metaMealCache.put(date, list);
    }


    /**
     * Updates the cached meta meal for a given date and meal type (breakfast, lunch, etc). This method is necessary
     * when the meal cache is updated before the meta meal (Meal save for example).  Will notify listeners of the
     * updated MetaMealList.
     *
     * @param meal - The meal to use to update the meta meal cache
     */
    private synchronized void updateMetaMealFromMeal(Meal meal) {
        logger.d("updating meta meal cache with meal");

        String date = DateUtils.getMealDate(meal.getTime());
        MealCode mealCode = meal.getMealCode();
        List<MetaMeal> metaList = metaMealCache.get(date);

        if (metaList != null) {
            MetaMeal target = null;
            for (MetaMeal meta : metaList) {
                if (meta.getMealCode().equals(mealCode)) {
                    target = meta;
                    break;
                }
            }
            if (target != null) {
                target.setEnergy(meal.getEnergy());
                List<Food> foods = meal.getFoods();
                // A meal with a null food list counts as zero foods.
                target.setFoodCount(foods != null ? foods.size() : 0);
                notifyMetaMealListeners(metaList, date);
            }
        } else if (logger.isDebugEnabled()) {
            logger.w("meta meal cache not available for " + date);
        }
    }


    /**
     * Loads asynchronously a MetaMeal list from the server for a given date
     */
    private void loadMetaMealList(final String date, final boolean isNotify) {
        MetaMealListCommand command = new MetaMealListCommand(date);

        //the result callback object will be notified when the data is loaded
        command.setReceiver(new MetaMealListReceiver(date, isNotify));

        //submit the command to the server
        httpManager.submit(command);
    }


    private synchronized void setFrequentFoods(Map<String, List<Food>> frequentFood) {
        frequentFoods = frequentFood;
    }


    public synchronized Map<String, List<Food>> getFrequentFoods() {
        if (!mIsFrequentLoaded) {
            initFrequentFoods();
        }
        return frequentFoods;
    }


    public void initFrequentFoods() {
        initFrequentFoods(false);
    }


    /**
     * Setting the flag before the reply arrives stops repeated requests while one is in flight;
     * frequentFoods stays null until the receiver sets it, so callers must handle null.
     */
    public synchronized void initFrequentFoods(boolean forceLoad) {
        if (forceLoad || !mIsFrequentLoaded || frequentFoods == null) {
            logger.d("initializing frequent foods cache");

            mIsFrequentLoaded = true;
            setFrequentFoods(null);

            FrequentFoodCommand command = new FrequentFoodCommand();

            command.setReceiver(new FrequentFoodReceiver());

            //submit the command to the server
            httpManager.submit(command);
        }
    }


    private synchronized void setCustomFoods(List<Food> custom, List<Recipe> recipes) {
        customFoods = custom;
        this.recipes = recipes;
        mIsCustomLoaded = true;
    }


    public synchronized List<Food> getCustomFoods() {
        if (!mIsCustomLoaded) {
            initCustomFoods();
        }
        return customFoods;
    }


    /**
     * Returns null both when the food is not found and when custom foods have not loaded yet; this
     * method never starts a load.
     */
    public synchronized Food getCustomFood(long foodId) {
        Food food = null;
        if (mIsCustomLoaded && customFoods != null) {
            for (Food f : this.customFoods) {
                if (f.getId().longValue() == foodId) {
                    food = f;
                    break;
                }
            }
        }
        return food;
    }


    public synchronized List<Recipe> getRecipes() {
        if (!mIsCustomLoaded) {
            initCustomFoods();
        }
        return recipes;
    }


    public void initCustomFoods() {
        initCustomFoods(false);
    }


    public synchronized void initCustomFoods(boolean forceLoad) {
        // Unlike frequent foods, a loaded flag with a null list does not trigger a reload; only
        // forceLoad does.
        if (forceLoad || (!mIsCustomLoaded && customFoods == null)) {
            mIsCustomLoaded = true;
            // setCustomFoods also sets the loaded flag, so the lists read as loaded but null until
            // CustomFoodReceiver replaces them.
            setCustomFoods(null, null);

            CustomFoodListCommand command = new CustomFoodListCommand();

            command.setReceiver(new CustomFoodReceiver());

            //submit the command to the server
            httpManager.submit(command);
        }
    }


    /**
     * Synchronously gets a single meal from the cache or null if no meal exists.
     * <p/>
     * The meal is always removed from the cache and reloaded asynchronously; listeners are notified when it arrives.
     * <p/>
     * This method will always return a clone of the cached meal.
     *
     * @param date     The Day/month/year to return the meal for
     * @return The Meal with respect to the date and MealCode or null.
     */

    public Meal getMeal(String date, MealCode mealCode) {
        return getMeal(date, mealCode, false);
    }

    /**
     * The async flag is not used; both overloads behave the same. The cached copy is taken before
     * the day's cache entry is removed, so the caller still gets the old meal while the fresh one
     * loads.
     */
    public synchronized Meal getMeal(final String date, MealCode mealCode, boolean async) {
        final Meal cached = getCachedMeal(date, mealCode);

        //Always remove from the cache and reload
        mealCache.remove(date);

        MealCommand command = new MealCommand(date, mealCode);

        //the result callback object will be notified when the data is loaded
        command.setReceiver(new MealReceiver(date, mealCode));

        //submit the command to the server
        httpManager.submit(command);

        return cached;
    }


    /**
     * A meal with a null food list throws here. Energy is rounded to the nearest whole value; e.g.
     * foods of 120.4 and 80.3 give 201.
     */
    public void saveMeal(Meal meal) {
        if (meal != null) {
            logger.d("saving meal");

            //calculate total calories for meal
            double totalCal = 0.0d;
            List<Food> foods = meal.getFoods();
            for (Food food : foods) {
                totalCal += food.getEnergy();
            }
            meal.setEnergy((int) Math.round(totalCal));

            String dayOfYear = DateUtils.getMealDate(meal.getTime());

            // Capture the cached meal before the cache is overwritten, so a failed save can
            // restore and report it.
            Meal previous = getCachedMeal(dayOfYear, meal.getMealCode());

            // The cache is updated optimistically before the server confirms, so listeners see the
            // change at once.
            updateMealCache(meal);

            SaveMealCommand command = new SaveMealCommand(meal);

            //the result callback object will be notified when the meal is saved
            command.setReceiver(new SavedMealReceiver(meal, previous));

            //submit the command to the server
            httpManager.submit(command);
        }
    }


    /**
     * Will asynchronously load the meal cache for a date
     *
     * @param date The Day/Month/Year
     */
    private void loadMeals(String date) {
        MealListCommand command = new MealListCommand(date);

        //the result callback object will be notified when the data is loaded
        command.setReceiver(new MealListReceiver(date));

        //submit the command to the server
        httpManager.submit(command);
    }


    /**
     * Returns a clone of the Meal for the respective date and MealCode, or null if no Meal for the date is cached
     *
     * @param date     The Day/Month/Year
     */
    private synchronized Meal getCachedMeal(String date, MealCode mealCode) {
        Meal cached = null;
        List<Meal> meals = mealCache.get(date);

        if (meals != null) {
            for (Meal meal : meals) {
                if (meal.getCode().equalsIgnoreCase(mealCode.getCode())) {
                    cached = meal;
                    break;
                }
            }
        }

        // Returns a copy so callers cannot change the cached meal.
        return cached != null ? new Meal(cached) : null;
    }

    /**
     * Updates the mealCache with a meal
     *
     * @param meal A populated meal
     */
    private synchronized void updateMealCache(Meal meal) {
        logger.d("updating meal cache");

        String key = DateUtils.getMealDate(meal.getTime());
        List<Meal> meals = mealCache.get(key);

        // The new empty list is stored first, then filled below, so the cache holds the same list
        // object that is modified.
        if (meals == null) {
            meals = new ArrayList<Meal>();
            updateMealCache(key, meals);
        }

        int index = 0;
        boolean exists = false;
        for (Meal mealCheck : meals) {
            if (mealCheck.getCode().equalsIgnoreCase(meal.getCode())) {
                exists = true;
                break;
            }
            index++;
        }

        if (exists) {
            // Replacing at the same index keeps the day's meal order stable.
            meals.remove(index);
            meals.add(index, meal);
        } else {
            meals.add(meal);
        }

        notifyMealListeners(meal, exists);

        updateMetaMealFromMeal(meal);
    }


    /**
     * A totally synchronous call that will put a list of meals into the mealCache indexed by the date
     *
     * @param date  The day/month/year to use
     * @param meals A list of meals pertaining to the date
     */
    private synchronized void updateMealCache(String date, List<Meal> meals) {
        logger.d("updating meal cache with meal list");

        // With MEAL_CACHE_LIMIT of 1, the map is cleared once it holds 2 dates, so it can hold up
        // to 2 days before being emptied.
        if (mealCache.keySet().size() > MEAL_CACHE_LIMIT) {
            mealCache.clear();
        }

        mealCache.put(date, meals);
    }


    private void initMealCache() {
        mealCache = new HashMap<String, List<Meal>>();
    }

    /*
   * Listener management:
   *
   * A collection of meal listeners is maintained and all of them are called back on meal events
   *
   */

    private synchronized List<MealListener> getMealListeners() {
        if (mealListeners == null) {
            mealListeners = new ArrayList<MealListener>();
        }

        return mealListeners;
    }

    public synchronized void addMealListener(MealListener listener) {
        getMealListeners().add(listener);
        logger.d("Added meal listener: " + getMealListeners().size());
    }

    public synchronized void removeMealListener(MealListener listener) {
        getMealListeners().remove(listener);
        logger.d("Removed meal listener: " + getMealListeners().size());
    }

    /**
     * Notifies all of the meal listeners that a meal object has been loaded
     *
     * @param meal     The meal object
     * @param isUpdate indicates if it is an update to existing meal data
     */
    private synchronized
    void notifyMealListeners(Meal meal, boolean isUpdate) {
        Iterator<MealListener> it = getMealListeners().iterator();

        logger.d("Notifying meal listeners: " + getMealListeners().size());

        // Every listener gets the same copy, not the cached object.
        Meal clone = new Meal(meal);
        while (it.hasNext()) {
            MealListener listener = it.next();
            // Null entries are dropped while iterating; a listener that adds or removes listeners
            // from inside the callback would break this iteration.
            if (listener != null) {
                listener.onMealLoaded(clone, isUpdate);
            } else {
                it.remove();
            }
        }
    }


    /**
     * notifies the meal listeners of a failed meal save
     *
     * @param meal     the meal that failed to save
     * @param previous the meal as it was cached before the save
     */
    private synchronized void notifyMealSaveError(Meal meal, Meal previous) {
        Iterator<MealListener> it = getMealListeners().iterator();

        logger.d("Notifying meal listeners: " + getMealListeners().size());

        Meal clone = new Meal(meal);
        // previous is null when no meal was cached before the save; whether the copy constructor
        // accepts null depends on Meal.
        Meal prevClone = new Meal(previous);
        while (it.hasNext()) {
            MealListener itMealListener = it.next();
            if (itMealListener != null) {
                itMealListener.onMealSaveError(clone, prevClone);
            } else {
                it.remove();
            }
        }
    }


    private synchronized void notifyMealLoadError(String date, MealCode mealCode) {
        Iterator<MealListener> it = getMealListeners().iterator();

        logger.d("Notifying meal listeners: " + getMealListeners().size());

        while (it.hasNext()) {
            MealListener itMealListener = it.next();
            if (itMealListener != null) {
                itMealListener.onMealLoadError(date, mealCode);
            } else {
                it.remove();
            }
        }
    }


    /**
     * Meta meal listener subscriptions.
     */
    private synchronized List<MetaMealListListener> getMetaMealListListeners() {
        if (metaMealListListener == null) {
            metaMealListListener = new ArrayList<MetaMealListListener>();
        }

        return metaMealListListener;
    }


    public synchronized void removeMetaMealListListener(MetaMealListListener listener) {
        getMetaMealListListeners().remove(listener);
        logger.d("Removed meta meal listener: " + getMetaMealListListeners().size());
    }


    /**
     * Unlike the meal and custom food lists, this skips duplicates, so the same listener is never
     * notified twice.
     */
    public synchronized void setMetaMealListListener(MetaMealListListener listener) {
        List<MetaMealListListener> listeners = getMetaMealListListeners();

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    /**
     * Notifies all of the meta meal listeners a list of MetaMeals has been loaded or updated
     */
    private synchronized void notifyMetaMealListeners(List<MetaMeal> metaMealList, String date) {
        Iterator<MetaMealListListener> it = getMetaMealListListeners().iterator();

        logger.d("Notifying meta meal listeners: " + getMetaMealListListeners().size());

        while (it.hasNext()) {
            MetaMealListListener listener = it.next();

            if (listener != null) {
                listener.onMetaMealsAvailable(metaMealList, date);
            } else {
                it.remove();
                logger.i("**********REMOVED A MEAL LISTENER DURING NOTIFY STAGE!!!**********");
            }
        }
    }


    /**
     * Notify any listeners of an error with loading MetaMeals
     */
    private synchronized void notifyMetaMealListenerError(String date) {

        Iterator<MetaMealListListener> it = getMetaMealListListeners().iterator();

        logger.d("Notifying meta meal listeners: " + getMetaMealListListeners().size());

        while (it.hasNext()) {
            MetaMealListListener listener = it.next();

            if (listener != null) {
                listener.onError(date);
            } else {
                it.remove();
            }
        }
    }

    /**
     * CUSTOM FOOD MANAGEMENT SECTION
     */
    public synchronized void deleteFood(Food food) {
        DeleteFoodCommand command = new DeleteFoodCommand(food);

        //the result callback object will be notified with the response
        command.setReceiver(new DeleteFoodReceiver());

        //submit the command to the server
        httpManager.submit(command);
    }


    private synchronized List<CustomFoodChangeListener> getCustomFoodListeners() {
        if (customFoodListeners == null) {
            customFoodListeners = new ArrayList<CustomFoodChangeListener>();
        }

        return customFoodListeners;
    }


    public synchronized void addCustomFoodListener(CustomFoodChangeListener listener) {
        getCustomFoodListeners().add(listener);
        logger.d("Added custom food listener: " + getCustomFoodListeners().size());
    }


    public synchronized void removeCustomFoodListener(CustomFoodChangeListener listener) {
        getCustomFoodListeners().remove(listener);
        logger.d("Removed custom food listener: " + getCustomFoodListeners().size());
    }


    /**
     * Notifies all of the custom food listeners that their list of custom foods has changed.
     */
    private synchronized void notifyCustomFoodListeners() {
        Iterator<CustomFoodChangeListener> it = getCustomFoodListeners().iterator();

        logger.d("Notifying custom food listeners: " + getCustomFoodListeners().size());

        while (it.hasNext()) {
            CustomFoodChangeListener listener = it.next();
            if (listener != null) {
                listener.onChange();
            } else {
                it.remove();
            }
        }
    }


    /**
     * Retrieve the currently selected food
     */
    public synchronized Food getFood() {
        return food;
    }

    /**
     * Sets the currently selected food
     */
    public synchronized void setFood(Food food) {
        this.food = food;
    }


    /**
     * Inner classes for receiving data from commands processed on the server.
     */
    private class MetaMealListReceiver implements DataCallback<MetaMealListResponse> {

        private String date;
        private boolean isNotifyError;

        MetaMealListReceiver(String date, boolean isNotifyError) {
            this.date = date;
            this.isNotifyError = isNotifyError;
        }

        /**
         * Errors are suppressed for reloads started after a failed save, so listeners see one save
         * error rather than a second load error.
         */
        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            if (isNotifyError) {
                notifyMetaMealListenerError(date);
            }
        }


        @Override
        public void onCommandSuccess(String commandId, MetaMealListResponse data) {
            // The received list is cached and handed to listeners as the same object, so changes
            // by a listener alter the cache.
            List<MetaMeal> list = data.getMeals();
            updateMetaMealCache(date, list);
            notifyMetaMealListeners(list, date);
        }
    }


    private class MealListReceiver implements DataCallback<MealListResponse> {

        private String date;


        public MealListReceiver(String date) {
            this.date = date;
        }


        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            //silently fail here
        }


        @Override
        public void onCommandSuccess(String commandId, MealListResponse data) {
            // Stores the server's list as the day's entry and notifies nobody.
            updateMealCache(date, data.getMeals());
        }
    }


    private class MealReceiver implements DataCallback<MealResponse> {

        private String date;
        private MealCode mealCode;


        public MealReceiver(String date, MealCode mealCode) {
            this.date = date;
            this.mealCode = mealCode;
        }


        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            logger.w("meal command error");
            notifyMealLoadError(date, mealCode);
        }


        @Override
        public void onCommandSuccess(String commandId, MealResponse data) {
            // Routes through the single-meal update so meal and meta meal listeners are notified.
            updateMealCache(data.getMeal());
        }
    }


    private class SavedMealReceiver implements DataCallback<MealResponse> {

        private String date;
        private Meal meal;
        private Meal previous;


        public SavedMealReceiver(Meal meal, Meal previous) {
            this.meal = meal;
            this.previous = previous;

            this.date = DateUtils.getMealDate(meal.getTime());
        }


        /**
         * Roll back: tell listeners, restore the cached meal and reload the day's meals and meta
         * meals from the server. previous is null when nothing was cached before the save, so
         * the restore is skipped and the reload replaces the day's meals.
         */
        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            logger.w("meal save command error");
            notifyMealSaveError(meal, previous);

            if (previous != null) {
                updateMealCache(previous);
            }
            loadMetaMealList(date, false);
            loadMeals(date);
        }


        @Override
        public void onCommandSuccess(String commandId, MealResponse data) {
            //refresh the frequent foods
            initFrequentFoods(true);

            // if this day is today, send broadcast to widget
            if (DateUtils.isToday(date)) {
                logger.d("Sending nutrition updated broadcast");

                // then tell the widget to update
                Intent intent = new Intent();
                intent.setAction(ACTION_NUTRITION_UPDATE);

                DisplayApplication.getSingleton().sendBroadcast(intent);
            }
        }
    }


    private class CustomFoodReceiver implements DataCallback<FoodListResponse> {

        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            // On failure the lists become empty rather than null so callers can iterate, and
            // listeners are still notified.
            mIsCustomLoaded = true;
            setCustomFoods(new ArrayList<Food>(), new ArrayList<Recipe>());
            logger.w("get food list command error");
            notifyCustomFoodListeners();
        }


        @Override
        public void onCommandSuccess(String commandId, FoodListResponse data) {
            List<Food> foods = data.getFoodList();
            List<Recipe> recipes = data.getRecipeList();
            setCustomFoods(foods, recipes);
            notifyCustomFoodListeners();
        }
    }


    private class FrequentFoodReceiver implements DataCallback<FrequentFoodResponse> {

        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            mIsFrequentLoaded = true;
            // An empty map marks the load as finished so callers stop seeing null; no listener is
            // told.
            setFrequentFoods(new HashMap<String, List<Food>>());
            logger.w("get frequent food list command error");
        }


        @Override
        public void onCommandSuccess(String commandId, FrequentFoodResponse data) {
            mIsFrequentLoaded = true;
            Map<String, List<Food>> foods;
            try {
                foods = data.getFoods();
            } catch (Exception e) {
                logger.e(e, "error getting frequent foods");
                foods = new HashMap<String, List<Food>>();
            }

            setFrequentFoods(foods);
        }
    }


    private class DeleteFoodReceiver implements DataCallback<DeleteFoodResponse> {

        @Override
        public void onCommandError(String commandId, DataLoadException ex) {
            logger.w("delete food command error");
        }


        @Override
        public void onCommandSuccess(String commandId, DeleteFoodResponse data) {
            //dont cache, just reload the custom foods
            initCustomFoods(true);

            //custom food listeners will be notified (by initCustomFoods method above, after receiving updated list)
        }
    }
}
