/*
 * Stand-in for the app's server (see StandInServer): the XML session API under /api/v1 - foods
 * (the food table, the user's custom foods, frequent foods, search), meals, day estimates, meta
 * meals, measures and preferences - answered from what the server stores and what the app sent.
 */
package com.fennotor.stub.server;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SessionApi {
    private static final String OK = "<status code=\"200\" message=\"OK\"/>";
    private final Store store;

    SessionApi(StandInServer server) {
        this.store = server.store;
    }

    void session(StandInServer.Call call, String id) throws Exception {
        call.send(200, "text/xml", "<session-resp sessionId=\"" + id + "\">" + OK + "</session-resp>");
    }

    void handle(StandInServer.Call call, String path, Store.User user) throws Exception {
        StringBuilder x = new StringBuilder();
        String date = call.query.get("date");
        boolean post = call.exchange.getRequestMethod().equals("POST");
        if (path.equals("/food/list")) {
            x.append("<food-list-resp>").append(OK).append("<foodList>");
            for (Store.Food food : user.customFoods.values()) {
                food(x, food);
            }
            x.append("</foodList><recipeList/></food-list-resp>");
        } else if (path.equals("/food/frequent")) {
            x.append("<freq-food-resp>").append(OK);
            for (String code : Store.MEAL_CODES) {
                x.append("<freqFoodList mealCode=\"").append(code).append("\">");
                for (Store.Food food : frequent(user, code)) {
                    food(x, food);
                }
                x.append("</freqFoodList>");
            }
            x.append("</freq-food-resp>");
        } else if (path.equals("/food/search")) {
            search(x, user, call.query);
        } else if (path.equals("/food") && post) {
            Store.Food food = readFood(parse(call.form.get("food")));
            for (Store.Food other : user.customFoods.values()) {
                if (other.id != food.id && other.name.equalsIgnoreCase(food.name)) {
                    call.send(200, "text/xml", "<food-resp><status code=\"409\" message=\"DUPLICATE_FOOD_NAME\"/></food-resp>");
                    return;
                }
            }
            if (!user.customFoods.containsKey(food.id)) {
                food.id = store.newId();
            }
            food.custom = true;
            user.customFoods.put(food.id, food);
            food(x.append("<food-resp>").append(OK), food).append("</food-resp>");
        } else if (path.equals("/food/delete") && post) {
            if (user.customFoods.remove(Long.parseLong(call.form.get("foodId"))) == null) {
                call.send(404, "text/plain", "no such food");
                return;
            }
            x.append("<delete-food-resp>").append(OK).append("</delete-food-resp>");
        } else if (path.equals("/meal") && post) {
            Store.Meal meal = readMeal(parse(call.form.get("meal")));
            Store.Meal old = user.meals.put(Store.format(new java.util.Date(meal.time)) + "/" + meal.code, meal);
            meal.id = old != null ? old.id : store.newId();
            meal(x.append("<meal-resp>").append(OK), meal).append("</meal-resp>");
        } else if (path.equals("/meal")) {
            Store.Meal meal = user.meals.get(date + "/" + call.query.get("mealCode"));
            if (meal == null) {
                meal = new Store.Meal();
                meal.code = call.query.get("mealCode");
                meal.time = meal.sTime = Store.midday(date);
            }
            meal(x.append("<meal-resp>").append(OK), meal).append("</meal-resp>");
        } else if (path.equals("/meal/list")) {
            x.append("<meal-list-resp>").append(OK);
            for (Store.Meal meal : user.meals(date)) {
                meal(x, meal);
            }
            x.append("</meal-list-resp>");
        } else if (path.equals("/meals")) {
            x.append("<meal-day-resp date=\"").append(date).append("\">").append(OK);
            String code = call.query.get("mealCode");
            for (Store.Meal meal : user.meals(date)) {
                if (code == null || code.equals(meal.code)) {
                    meal(x, meal);
                }
            }
            if ("DAY_ESTIMATE".equals(call.query.get("type"))) {
                estimate(x, user, date);
            }
            x.append("</meal-day-resp>");
        } else if (path.equals("/meal/day/estimate") && post) {
            user.estimates.put(date, Integer.parseInt(call.query.get("energy")));
            estimate(x.append("<day-estimate-resp>").append(OK), user, date).append("</day-estimate-resp>");
        } else if (path.equals("/meal/meta/list")) {
            x.append("<meta-meal-list-resp>").append(OK);
            for (String code : Store.MEAL_CODES) {
                Store.Meal meal = user.meals.get(date + "/" + code);
                x.append("<metaMeal mealCode=\"").append(code).append("\" date=\"").append(date)
                        .append("\" foodCount=\"").append(meal == null ? 0 : meal.foods.size())
                        .append("\" energy=\"").append(meal == null ? 0 : Math.round(meal.energy()))
                        .append("\" sCode=\"").append(meal == null ? "" : esc(meal.source)).append("\"/>");
            }
            x.append("</meta-meal-list-resp>");
        } else if (path.equals("/measure/list")) {
            x.append("<measure-list-resp>").append(OK);
            for (Map.Entry<String, Float> m : store.measures.entrySet()) {
                x.append("<measure code=\"").append(m.getKey()).append("\" weight=\"").append(m.getValue()).append("\"/>");
            }
            x.append("</measure-list-resp>");
        } else if (path.equals("/preference/list")) {
            x.append("<pref-list-resp>").append(OK);
            for (Map.Entry<String, String> p : user.preferences.entrySet()) {
                x.append("<pref code=\"").append(p.getKey()).append("\" value=\"").append(esc(p.getValue())).append("\"/>");
            }
            x.append("</pref-list-resp>");
        } else {
            call.send(404, "text/plain", "unknown " + path);
            return;
        }
        call.send(200, "text/xml", x.toString());
    }

    /** Foods of the table and the user's custom foods whose name holds the search string, paged. */
    private void search(StringBuilder x, Store.User user, Map<String, String> query) {
        String text = query.getOrDefault("searchString", "").toLowerCase();
        List<Store.Food> found = new ArrayList<Store.Food>();
        List<Store.Food> all = new ArrayList<Store.Food>(store.foodTable);
        all.addAll(user.customFoods.values());
        for (Store.Food food : all) {
            if (food.name.toLowerCase().contains(text)) {
                found.add(food);
            }
        }
        int start = Math.min(Integer.parseInt(query.getOrDefault("startIndex", "0")), found.size());
        int size = Integer.parseInt(query.getOrDefault("resultSize", "50"));
        int end = Math.min(start + size, found.size());
        x.append("<food-search-resp pageNum=\"").append(size == 0 ? 0 : start / size).append("\" pageSize=\"")
                .append(size).append("\" total=\"").append(found.size()).append("\" eof=\"").append(end == found.size())
                .append("\">").append(OK);
        for (Store.Food food : found.subList(start, end)) {
            food(x, food);
        }
        x.append("</food-search-resp>");
    }

    /** The foods logged most often in the user's meals of a meal code, most often first. */
    private static List<Store.Food> frequent(Store.User user, String code) {
        final Map<Long, Integer> counts = new HashMap<Long, Integer>();
        Map<Long, Store.Food> last = new HashMap<Long, Store.Food>();
        for (Store.Meal meal : user.meals.values()) {
            if (meal.code.equals(code)) {
                for (Store.Food food : meal.foods) {
                    counts.merge(food.id, 1, Integer::sum);
                    last.put(food.id, food);
                }
            }
        }
        List<Store.Food> foods = new ArrayList<Store.Food>(last.values());
        Collections.sort(foods, (a, b) -> counts.get(b.id) - counts.get(a.id));
        return foods.subList(0, Math.min(10, foods.size()));
    }

    /** The day estimate; warning: meals are logged that day, which the estimate replaces. */
    private static StringBuilder estimate(StringBuilder x, Store.User user, String date) {
        int[] e = Store.estimate(user, date);
        Integer logged = user.estimates.get(date);
        return x.append("<dayEstimate avg=\"").append(e[0]).append("\" avgDOW=\"").append(e[1])
                .append("\" small=\"").append(e[2]).append("\" large=\"").append(e[3])
                .append("\" weekAgo=\"").append(e[4]).append("\" logged=\"").append(logged == null ? 0 : logged)
                .append("\" warning=\"").append(!user.meals(date).isEmpty()).append("\"/>");
    }

    private static StringBuilder meal(StringBuilder x, Store.Meal meal) {
        x.append("<meal").append(meal.id > 0 ? " id=\"" + meal.id + "\"" : "").append(" code=\"").append(meal.code)
                .append("\" sCode=\"").append(esc(meal.source)).append("\" cals=\"").append(Math.round(meal.energy()))
                .append("\" time=\"").append(meal.time).append("\" sTime=\"").append(meal.sTime).append("\">");
        for (Store.Food food : meal.foods) {
            food(x, food);
        }
        return x.append("</meal>");
    }

    private static StringBuilder food(StringBuilder x, Store.Food f) {
        x.append("<food id=\"").append(f.id).append("\" code=\"").append(esc(f.code)).append("\" sCode=\"")
                .append(esc(f.source)).append("\" common=\"").append(f.common).append("\" custom=\"").append(f.custom)
                .append("\" generic=\"").append(f.generic).append("\" dQty=\"").append(f.dQty).append("\" qty=\"")
                .append(f.qty).append("\" dMCode=\"").append(esc(f.dMCode)).append("\" mCode=\"").append(esc(f.mCode))
                .append("\" catCode=\"").append(esc(f.catCode)).append("\" catName=\"").append(esc(f.catName))
                .append("\"><name>").append(esc(f.name)).append("</name>");
        for (Map.Entry<String, Float> m : f.measures.entrySet()) {
            x.append("<measure code=\"").append(esc(m.getKey())).append("\" weight=\"").append(m.getValue()).append("\"/>");
        }
        for (String[] n : f.nutrients) {
            x.append("<nutrient code=\"").append(esc(n[0])).append("\" mCode=\"").append(esc(n[1]))
                    .append("\" apg=\"").append(n[2]).append("\"/>");
        }
        return x.append("</food>");
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    private static Store.Meal readMeal(Element e) {
        Store.Meal meal = new Store.Meal();
        meal.code = e.getAttribute("code");
        meal.source = e.getAttribute("sCode");
        meal.time = Long.parseLong(e.getAttribute("time"));
        meal.sTime = Long.parseLong(e.getAttribute("sTime"));
        for (Element food : children(e, "food")) {
            meal.foods.add(readFood(food));
        }
        return meal;
    }

    /** A food as the app writes it (Food.toXML); its name comes URL-encoded. */
    private static Store.Food readFood(Element e) {
        Store.Food f = new Store.Food();
        f.id = e.getAttribute("id").matches("\\d+") ? Long.parseLong(e.getAttribute("id")) : -1;
        f.code = e.getAttribute("code");
        f.source = e.getAttribute("sCode");
        f.common = Boolean.parseBoolean(e.getAttribute("common"));
        f.custom = Boolean.parseBoolean(e.getAttribute("custom"));
        f.generic = Boolean.parseBoolean(e.getAttribute("generic"));
        f.dQty = Float.parseFloat(e.getAttribute("dQty"));
        f.qty = Float.parseFloat(e.getAttribute("qty"));
        f.mCode = e.getAttribute("mCode");
        f.dMCode = e.getAttribute("dMCode");
        f.catCode = e.getAttribute("catCode");
        f.catName = e.getAttribute("catName");
        f.name = URLDecoder.decode(children(e, "name").get(0).getTextContent(), StandardCharsets.UTF_8);
        for (Element m : children(e, "measure")) {
            f.measures.put(m.getAttribute("code"), Float.valueOf(m.getAttribute("weight")));
        }
        for (Element n : children(e, "nutrient")) {
            f.nutrients.add(new String[] {n.getAttribute("code"), n.getAttribute("mCode"), n.getAttribute("apg")});
        }
        return f;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
