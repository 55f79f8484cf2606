/*
 * Translates measure codes, which are plain upper-case strings such as CUP or GRAM, into localized
 * labels read from Android string resources. The public constants name every code the lookup
 * knows. getMeasureDisplay compares an incoming code against those codes one at a time and returns
 * the resource text for the exact match. The Context is used only to resolve that text; unknown or
 * null codes yield an empty string without touching it.
 */
package com.fennotor.android.display.nutrition;

import android.content.Context;

import com.fennotor.android.display.R;

public class MeasureLookup {
    /**
     * Each constant's value is spelled the same as its name. The early branches of
     * getMeasureDisplay compare string literals rather than these constants, so changing a value
     * here would leave those branches matching the old spelling.
     */
    public final static String SERVING = "SERVING";
    public final static String ITEM = "ITEM";
    public final static String SERVING_LARGE = "SERVING_LARGE";
    public final static String SERVING_MEDIUM = "SERVING_MEDIUM";
    public final static String SERVING_SMALL = "SERVING_SMALL";
    /**
     * Size variants such as LARGE_ITEM are separate codes with their own labels, not modifiers
     * applied to ITEM.
     */
    public final static String LARGE_ITEM = "LARGE_ITEM";
    public final static String SLICE = "SLICE";
    public final static String LARGE_SLICE = "LARGE_SLICE";
    public final static String THICK_SLICE = "THICK_SLICE";
    public final static String FILLET = "FILLET";
    public final static String LARGE_FILLET = "LARGE_FILLET";
    public final static String PIECE = "PIECE";
    public final static String PACKET = "PACKET";
    public final static String CUP = "CUP";
    public final static String CUP_SMALL = "CUP_SMALL";
    public final static String CUP_MEDIUM = "CUP_MEDIUM";
    public final static String CUP_LARGE = "CUP_LARGE";
    public final static String SQUARE = "SQUARE";
    public final static String STEAK = "STEAK";
    public final static String LARGE_STEAK = "LARGE_STEAK";
    public final static String RASHER = "RASHER";
    public final static String GLASS = "GLASS";
    public final static String LARGE_GLASS = "LARGE_GLASS";
    public final static String SPOON = "SPOON";
    public final static String SPOON_SMALL = "SPOON_SMALL";
    public final static String MUG = "MUG";
    public final static String BAR = "BAR";
    public final static String CAN = "CAN";
    public final static String LARGE_CAN = "LARGE_CAN";
    public final static String SMALL_CAN = "SMALL_CAN";
    public final static String BAG = "BAG";
    public final static String LARGE_BAG = "LARGE_BAG";
    public final static String COOKIE = "COOKIE";
    /**
     * Volume and mass units follow. Nothing in this class converts between them; it only supplies
     * a label for each.
     */
    public final static String GALLON = "GALLON";
    public final static String QUART = "QUART";
    public final static String PINT = "PINT";
    public final static String FLUID_OUNCE = "FLUID_OUNCE";
    public final static String MILLILITER = "MILLILITER";
    public final static String LITER = "LITER";
    public final static String HEAPED_TEASPOON = "HEAPED_TEASPOON";
    public final static String TEASPOON = "TEASPOON";
    public final static String HEAPED_TABLESPOON = "HEAPED_TABLESPOON";
    public final static String TABLESPOON = "TABLESPOON";
    public final static String KG = "KG";
    public final static String GRAM = "GRAM";
    public final static String OUNCE = "OUNCE";
    public final static String POUND = "POUND";
    public final static String INCH = "INCH";
    public final static String MG = "MG";
    public final static String MICROGRAM = "MICROGRAM";
    /**
     * NONE, CALORIE, PCT and the time and date codes are not food portions, yet they go through
     * the same lookup and label path as the serving sizes.
     */
    public final static String NONE = "NONE";
    public final static String CALORIE = "CALORIE";
    public final static String KILOCALORIE = "KILOCALORIE";
    public final static String PCT = "PCT";
    public final static String FEET = "FEET";
    public final static String EPOCH_TIME = "EPOCH_TIME";
    public final static String MIL_TIME = "MIL_TIME";
    public final static String DATE = "DATE";
    public static final String RATIO = "RATIO";
    public static final String PATTY = "PATTY";
    public static final String DRINK = "DRINK";
    public static final String SCOOP = "SCOOP";
    public static final String MG_DL = "MG_DL";
    public static final String RETINOL_EQU = "RETINOL_EQU";
    public static final String UNIT = "UNIT";
    public static final String IU = "IU";
    public static final String BOTTLE = "BOTTLE";
    public static final String POT = "POT";
    public static final String TUBE = "TUBE";
    public static final String SACHET = "SACHET";
    public static final String LARGE_MEASURE = "LARGE_MEASURE";
    public static final String MEASURE = "MEASURE";
    public static final String FINGER = "FINGER";
    public static final String MATCHBOX = "MATCHBOX";
    public static final String PACKAGE = "PACKAGE";
    public static final String TABLET = "TABLET";

    /**
     * The result depends only on the code and the Context's current resources. Nothing is cached,
     * so each call walks the chain and reads the string anew.
     */
    public static String getMeasureDisplay(String code, Context context) {
        // The empty string is the fallback returned when no branch matches, so callers always get
        // a non-null value whatever code they pass.
        String name = "";
        // Calling equals on the literal rather than on code means a null code does not throw; it
        // simply fails every comparison.
        if("SERVING".equals(code)) {
            // getString resolves the resource for the Context's current configuration, so the same
            // code can give different text in different locales.
            name = context.getString(R.string.serving_code);
        } else if("ITEM".equals(code)) {
            name = context.getString(R.string.item_code);
        } else if("SLICE".equals(code)) {
            name = context.getString(R.string.slice_code);
        } else if("PIECE".equals(code)) {
            name = context.getString(R.string.piece_code);
        } else if("SCOOP".equals(code)) {
            name = context.getString(R.string.scoop_code);
        } else if("PATTY".equals(code)) {
            name = context.getString(R.string.patty_code);
        } else if("CUP".equals(code)) {
            name = context.getString(R.string.cup_code);
        } else if("GRAM".equals(code)) {
            name = context.getString(R.string.gram_code);
        } else if("TEASPOON".equals(code)) {
            name = context.getString(R.string.teaspoon_code);
        } else if("TABLESPOON".equals(code)) {
            name = context.getString(R.string.tablespoon_code);
        } else if("FLUID_OUNCE".equals(code)) {
            name = context.getString(R.string.fluid_ounce_code);
        } else if("QUART".equals(code)) {
            name = context.getString(R.string.quart_code);
        } else if("GALLON".equals(code)) {
            name = context.getString(R.string.gallon_code);
        } else if("PINT".equals(code)) {
            name = context.getString(R.string.pint_code);
        } else if("POUND".equals(code)) {
            name = context.getString(R.string.pound_code);
        } else if("OUNCE".equals(code)) {
            name = context.getString(R.string.ounce_code);
        } else if("CALORIE".equals(code)) {
            // CALORIE and KILOCALORIE map to separate resources; no branch treats one as a scaled
            // form of the other.
            name = context.getString(R.string.calorie_code);
        } else if("EPOCH_TIME".equals(code)) {
            // EPOCH_TIME, MIL_TIME and DATE get labels like any other unit. The method only names
            // the code and does not format any value.
            name = context.getString(R.string.epoch_time_code);
        } else if("RATIO".equals(code)) {
            name = context.getString(R.string.ratio_code);
        } else if("KG".equals(code)) {
            name = context.getString(R.string.kg_code);
        } else if("MG".equals(code)) {
            name = context.getString(R.string.mg_code);
        } else if("MICROGRAM".equals(code)) {
            name = context.getString(R.string.microgram_code);
        } else if("DATE".equals(code)) {
            name = context.getString(R.string.date_code);
        } else if("FEET".equals(code)) {
            name = context.getString(R.string.feet_code);
        } else if("INCH".equals(code)) {
            name = context.getString(R.string.inch_code);
        } else if("KILOCALORIE".equals(code)) {
            name = context.getString(R.string.kilocalorie_code);
        } else if("PCT".equals(code)) {
            name = context.getString(R.string.pct_code);
        } else if("MIL_TIME".equals(code)) {
            name = context.getString(R.string.mil_time_code);
        } else if("MILLILITER".equals(code)) {
            name = context.getString(R.string.milliliter_code);
        } else if("LITER".equals(code)) {
            name = context.getString(R.string.liter_code);
        } else if("BAR".equals(code)) {
            name = context.getString(R.string.bar_code);
        } else if("PACKET".equals(code)) {
            name = context.getString(R.string.packet_code);
        } else if("TABLET".equals(code)) {
            name = context.getString(R.string.tablet_code);
        } else if("COOKIE".equals(code)) {
            name = context.getString(R.string.cookie_code);
        } else if("BAG".equals(code)) {
            name = context.getString(R.string.bag_code);
        } else if("SQUARE".equals(code)) {
            name = context.getString(R.string.square_code);
        } else if("NONE".equals(code)) {
            // NONE has its own resource text, which differs from the empty fallback given to codes
            // that have no branch.
            name = context.getString(R.string.none_code);
        } else if("GLASS".equals(code)) {
            name = context.getString(R.string.glass_code);
        } else if(DRINK.equals(code)) {
            name = context.getString(R.string.drink_code);
        }  else if(SPOON.equals(code)) {
            name = context.getString(R.string.spoon_code);
        } else if(SPOON_SMALL.equals(code)) {
            name = context.getString(R.string.spoon_small_code);
        } else if(CAN.equals(code)) {
            name = context.getString(R.string.can_code);
        } else if(SERVING_LARGE.equals(code)) {
            name = context.getString(R.string.serving_large_code);
        } else if(SERVING_MEDIUM.equals(code)) {
            name = context.getString(R.string.serving_medium_code);
        } else if(SERVING_SMALL.equals(code)) {
            name = context.getString(R.string.serving_small_code);
        } else if(CUP_LARGE.equals(code)) {
            name = context.getString(R.string.cup_large_code);
        } else if(CUP_MEDIUM.equals(code)) {
            name = context.getString(R.string.cup_medium_code);
        } else if(CUP_SMALL.equals(code)) {
            name = context.getString(R.string.cup_small_code);
        } else if(MG_DL.equals(code)) {
            name = context.getString(R.string.mg_dl_code);
        } else if(UNIT.equals(code)) {
            name = context.getString(R.string.unit_code);
        } else if(RETINOL_EQU.equals(code)) {
            name = context.getString(R.string.retinol_equ_code);
        } else if(IU.equals(code)) {
            name = context.getString(R.string.iu_code);
        } else if(BOTTLE.equals(code)) {
            name = context.getString(R.string.bottle_code);
        } else if(FILLET.equals(code)) {
            name = context.getString(R.string.fillet_code);
        } else if(FINGER.equals(code)) {
            name = context.getString(R.string.finger_code);
        } else if(HEAPED_TABLESPOON.equals(code)) {
            name = context.getString(R.string.heaped_tablespoon_code);
        } else if(HEAPED_TEASPOON.equals(code)) {
            name = context.getString(R.string.heaped_teaspoon_code);
        } else if(LARGE_BAG.equals(code)) {
            name = context.getString(R.string.large_bag_code);
        } else if(LARGE_CAN.equals(code)) {
            name = context.getString(R.string.large_can_code);
        } else if(LARGE_FILLET.equals(code)) {
            name = context.getString(R.string.large_fillet_code);
        } else if(LARGE_GLASS.equals(code)) {
            name = context.getString(R.string.large_glass_code);
        } else if(LARGE_ITEM.equals(code)) {
            name = context.getString(R.string.large_item_code);
        } else if(LARGE_MEASURE.equals(code)) {
            name = context.getString(R.string.large_measure_code);
        } else if(LARGE_SLICE.equals(code)) {
            name = context.getString(R.string.large_slice_code);
        } else if(LARGE_STEAK.equals(code)) {
            name = context.getString(R.string.large_steak_code);
        } else if(MATCHBOX.equals(code)) {
            name = context.getString(R.string.matchbox_code);
        } else if(MEASURE.equals(code)) {
            name = context.getString(R.string.measure_code);
        } else if(MUG.equals(code)) {
            name = context.getString(R.string.mug_code);
        } else if(POT.equals(code)) {
            name = context.getString(R.string.pot_code);
        } else if(RASHER.equals(code)) {
            name = context.getString(R.string.rasher_code);
        } else if(SACHET.equals(code)) {
            name = context.getString(R.string.sachet_code);
        } else if(SMALL_CAN.equals(code)) {
            name = context.getString(R.string.small_can_code);
        } else if(STEAK.equals(code)) {
            name = context.getString(R.string.steak_code);
        } else if(THICK_SLICE.equals(code)) {
            name = context.getString(R.string.thick_slice_code);
        } else if(TUBE.equals(code)) {
            name = context.getString(R.string.tube_code);
        } else if(PACKAGE.equals(code)) {
            name = context.getString(R.string.package_code);
        }
        // At this point name holds either one resolved label or the empty default. Every constant
        // declared above has a branch, so only codes outside that set fall through.
        return name;
    }
}
