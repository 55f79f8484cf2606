package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds the food elements of a response:
 * {@code <food id=".." code=".." ...><name>..</name><measure code=".." weight=".."/>
 * <nutrient code=".." mCode=".." apg=".."/></food>}. Measures, nutrients and names inside a food
 * go to that food; subclasses get the ones outside a food through the on...Parsed hooks, and each
 * finished food through onFoodParsed.
 */
public abstract class AbstractFoodHandler<T extends BaseResponse> extends BaseResponseHandler<T> {

	private static final String TAG_FOOD = "food";
	private static final String TAG_NAME = "name";
	private static final String TAG_MEASURE = "measure";
	private static final String TAG_NUTRIENT = "nutrient";

	/**
	 * True between a food's start and end tags. The on...Parsed hooks use it to send an element to
	 * the food or to the subclass.
	 */
	protected boolean inFood;
	private Food food;
	private StringBuilder text;

	protected abstract void onFoodParsed(Food food);

	/**
	 * A subclass that overrides this must call it while inFood, or the measure never reaches the
	 * food.
	 */
	protected void onMeasureParsed(Measure measure) {
		if (inFood) {
			food.addMeasure(measure);
		}
	}

	protected void onNutrientParsed(Nutrient nutrient) {
		if (inFood) {
			food.addNutrient(nutrient);
		}
	}

	protected void onNameParsed(String name) {
		if (inFood) {
			food.setName(name);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals(TAG_FOOD)) {
			food = ParseUtils.getFood(attributes);
			inFood = true;
		} else if (localName.equals(TAG_MEASURE)) {
			onMeasureParsed(ParseUtils.getMeasure(attributes));
		} else if (localName.equals(TAG_NUTRIENT)) {
			onNutrientParsed(ParseUtils.getNutrient(attributes));
		} else if (localName.equals(TAG_NAME)) {
			// Text is only collected inside a name element; characters anywhere else are dropped.
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node across several calls, so the chunks are appended.
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals(TAG_FOOD)) {
			inFood = false;
			// The hook runs before the field is cleared; the subclass keeps the food object.
			onFoodParsed(food);
			food = null;
		} else if (localName.equals(TAG_NAME)) {
			// An empty name element gives an empty string.
			onNameParsed(text.toString());
			text = null;
		}
	}
}
