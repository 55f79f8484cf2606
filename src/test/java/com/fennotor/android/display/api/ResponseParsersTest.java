/*
 * Checks that each server response parser turns a literal XML or JSON body into the right response
 * objects. Every body goes through parse(), which wraps the string as a UTF-8 byte stream, as a
 * network body would arrive. The APPLE food fragment is shared, so the same food element is
 * checked inside meals, recipes, food lists and search results. The tests cover three things: how
 * a status element decides success and error codes, nested lists and empty elements, and JSON day,
 * minute, meal and nutrient data.
 */
package com.fennotor.android.display.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennotor.android.display.api.NutrientCode.Macro;
import com.fennotor.android.display.api.NutrientCode.Micro;
import com.fennotor.android.display.nutrition.MealCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers of the server's answers, as the commands run them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    /**
     * One complete food element with an id, a name, a measure and one nutrient, reused wherever a
     * parser must read foods nested in a larger element.
     */
    private static final String APPLE = "<food id=\"7\" custom=\"true\" qty=\"2\" mCode=\"CUP\">"
            + "<name>Apple pie</name><measure code=\"CUP\" weight=\"100\"/>"
            + "<nutrient code=\"ENERGY\" mCode=\"GRAM\" apg=\"0.5\"/></food>";

    /**
     * Encoding the body as UTF-8 bytes makes the parser read a stream, not a String, matching how
     * the commands hand it a response body.
     */
    private static <T> T parse(ResponseParser<T> parser, String body) throws IOException {
        return parser.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void statusDecidesSuccessAndErrorCode() throws IOException {
        // A response with no status element is expected to count as a success.
        SessionResponse session = parse(new SessionResponseParser(), "<session-resp sessionId=\"S1\"/>");
        assertEquals("S1", session.getSessionId());
        assertTrue(session.isSuccess());

        session = parse(new SessionResponseParser(),
                "<session-resp><status code=\"401\" message=\"expired\"/></session-resp>");
        assertFalse(session.isSuccess());
        assertTrue(ApiResponseCodes.fromCode(session.getStatus().getCode()).invalidAccess());

        // The core: prefix and namespace declaration check that a namespaced element and its
        // prefixed status child are still recognised.
        DeleteFoodResponse delete = parse(new DeleteFoodResponseParser(),
                "<core:delete-food-resp xmlns:core=\"http://fennotor.com/api/v1/core\">"
                        + "<core:status code=\"409\"/></core:delete-food-resp>");
        assertEquals(ApiResponseCodes.DUPLICATE_FOOD_NAME, ApiResponseCodes.fromCode(delete.getStatus().getCode()));
        assertNull(ApiResponseCodes.fromCode(500));
    }

    @Test
    public void mealsCarryTheirFoods() throws IOException {
        // The second meal is a self-closing element with only a code, which tests that a meal
        // without foods gets an empty list rather than none.
        MealListResponse list = parse(new MealListResponseParser(), "<meal-list-resp>"
                + "<meal id=\"1\" code=\"S1\" time=\"1000\">" + APPLE + "</meal>"
                + "<meal code=\"D\"/></meal-list-resp>");
        List<Meal> meals = list.getMeals();
        assertEquals(MealCode.AM_SNACK, meals.get(0).getMealCode());
        assertEquals(MealCode.DINNER, meals.get(1).getMealCode());
        assertEquals(0, meals.get(1).getFoods().size());
        Food food = meals.get(0).getFoods().get(0);
        assertEquals("Apple pie", food.getName());
        assertEquals(Long.valueOf(7), food.getId());
        assertEquals(100.0, food.getEnergy(), 0.001);

        // APPLE appears twice, so the expected size of 2 shows identical foods in one meal are
        // both kept.
        MealResponse meal = parse(new MealResponseParser(), "<meal-resp><meal code=\"L\">" + APPLE + APPLE
                + "</meal></meal-resp>");
        assertEquals(MealCode.LUNCH, meal.getMeal().getMealCode());
        assertEquals(2, meal.getMeal().getFoods().size());

        assertEquals("Apple pie", parse(new FoodResponseParser(), "<food-resp>" + APPLE + "</food-resp>")
                .getFood().getName());
    }

    @Test
    public void foodListsAndPages() throws IOException {
        // The food list and recipe list sit side by side in one response, and the recipe holds its
        // own nested food, which must not leak into the food list.
        FoodListResponse custom = parse(new FoodListResponseParser(), "<food-list-resp total=\"2\">"
                + "<foodList>" + APPLE + "</foodList><recipeList><recipe id=\"9\" svng=\"4\"><name>Pie</name>"
                + APPLE + "</recipe></recipeList></food-list-resp>");
        assertEquals("Apple pie", custom.getFoodList().get(0).getName());
        Recipe recipe = custom.getRecipeList().get(0);
        assertEquals("Pie", recipe.getName());
        assertEquals(1, recipe.getFood().size());

        // The total attribute, 51, is independent of the two foods in the body, since it describes
        // the whole search rather than this page.
        FoodSearchResponse search = parse(new FoodSearchResponseParser(),
                "<food-search-resp pageNum=\"1\" total=\"51\" eof=\"true\">" + APPLE + APPLE + "</food-search-resp>");
        assertEquals(2, search.getFoods().size());
        assertEquals(51, search.getTotal());
        assertTrue(search.isEof());

        MeasureListResponse measures = parse(new MeasureListResponseParser(),
                "<measure-list-resp><measure code=\"CUP\" weight=\"240\"/><measure code=\"G\" weight=\"1\"/>"
                        + "</measure-list-resp>");
        assertEquals(240f, measures.getMeasures().get(0).getWeight(), 0f);

        DayEstimate estimate = parse(new DayEstimateResponseParser(), "<day-estimate-resp>"
                + "<dayEstimate avg=\"2000\" avgDOW=\"2100\" small=\"1500\" large=\"2600\" logged=\"1800\"/>"
                + "</day-estimate-resp>").getDayEstimate();
        assertEquals(2100, estimate.getAverageDOW());
        assertEquals(1800, estimate.getLogged());
    }

    @Test
    public void burnMinutesAndTotals() throws IOException {
        // The second minute carries only a source and offArm, so the parser must accept a minute
        // whose energy, mets and intensity are all absent.
        BurnData burn = parse(new BurnResponseParser(), "{\"startDate\":\"20120315\",\"days\":[{"
                + "\"totalCalories\":2400,\"averageMets\":1.5,\"intensity\":{\"vigorous\":{\"totalMinutes\":20}},"
                + "\"notWorn\":{\"totalMinutes\":60},\"minutes\":["
                + "{\"energy\":1.2,\"mets\":1.1,\"intensity\":\"V\",\"source\":\"ARMBAND\"},"
                + "{\"source\":\"NOT_TRACKED\",\"offArm\":true}]}]}").getBurnData();
        assertEquals("20120315", burn.getDate());
        assertEquals(2400, burn.getTotalEnergy());
        assertEquals(20, burn.getTotalVigorous());
        assertEquals(60, burn.getTotalNotWorn());
        BurnMinute first = burn.getBurnMinutes().get(0);
        assertEquals(Intensity.VIGOROUS, first.getIntenisity());
        assertEquals(BurnMinute.Source.ARMBAND, first.getSource());
        assertTrue(burn.getBurnMinutes().get(1).isOffArm());
    }

    @Test
    public void consumptionByDayAndMeal() throws IOException {
        // One day with two nutrients and a single meal, so both the day-level and per-meal
        // consumption can be looked up from the same response.
        ConsumptionResponse response = parse(new ConsumptionResponseParser(), "{\"startDate\":\"20120315\","
                + "\"days\":[{\"totalCalories\":400,\"nutrients\":[{\"code\":\"PROTEIN\",\"amount\":25},"
                + "{\"code\":\"SODIUM\",\"amount\":120.4,\"mCode\":\"MILLIGRAM\"}],"
                + "\"meals\":[{\"mealCode\":\"S2\",\"totalCalories\":150}]}]}");
        ConsumptionData day = response.getConsumptionData(ConsumptionType.DAY);
        assertEquals(0.25f, day.getMacroPercent(Macro.PROTEIN), 0.0001f);
        // FAT is missing from the nutrients and is expected to read as 0, not to throw.
        assertEquals(0f, day.getMacroPercent(Macro.FAT), 0f);
        assertEquals("MILLIGRAM", day.getMicroNutrient(Micro.SODIUM).getmCode());
        assertEquals(150, response.getConsumptionData(ConsumptionType.PM_SNACK).getCalories());
        // BREAKFAST has no meal in the body, so its lookup returns null rather than an empty
        // entry.
        assertNull(response.getConsumptionData(ConsumptionType.BREAKFAST));
    }
}
