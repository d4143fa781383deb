/*
 * Builds two static lookup tables from strings to Android mipmap resource ids for country icons,
 * filled once in a static initializer when the class is first used. EMPTY_ICON_MAP is keyed by
 * dialing-code strings such as "+86", and ICON_MAP by English country names in lower or mixed
 * case. Both tables point at the same R.mipmap.coutry_* ids, so a code key and its matching name
 * key yield the same int. For example, "+1" and "canada" both give coutry_1. No methods are shown;
 * callers read or iterate the public fields directly.
 */
package com.obtania.forummaoyt.ui.contry;

import com.obtania.forummaoyt.R;

import java.util.LinkedHashMap;

/**
 * 国际区号对应map
 */
public class ContryIconUtils {
    /**
     * Maps a key made of "+" and digits to an icon id, for example "+86" to R.mipmap.coutry_86.
     * Being a LinkedHashMap, its iteration follows put order rather than numeric or string order.
     * get returns null for any key not put here, such as "86" without the plus sign. Assigning
     * that null to an int unboxes it and throws NullPointerException, so callers that unbox should
     * check containsKey or handle null first. The field is public, static and not final, so any
     * code can replace or change it.
     */
    public static LinkedHashMap<String,Integer> EMPTY_ICON_MAP=new LinkedHashMap<String,Integer>();
    /**
     * Maps country-name strings to the same mipmap ids used above. Lookups match the exact key
     * text, so case, spaces and spelling must be identical to what is put below. Like the code
     * map, it iterates in put order, and a get for any name not listed returns null.
     */
    public static LinkedHashMap<String,Integer> ICON_MAP=new LinkedHashMap<String,Integer>();

    static {
        // The field initializers above come before this block in the source and run first, so both
        // maps already exist when these puts execute. If the block were moved above the field
        // declarations, the puts would run on null fields and class initialization would fail.
        // Every key in this run is distinct, so no later put overwrites an earlier one.
        EMPTY_ICON_MAP.put("+1",R.mipmap.coutry_1);
        EMPTY_ICON_MAP.put("+7",R.mipmap.coutry_7);
        EMPTY_ICON_MAP.put("+20",R.mipmap.coutry_20);
        EMPTY_ICON_MAP.put("+27",R.mipmap.coutry_27);
        EMPTY_ICON_MAP.put("+30",R.mipmap.coutry_30);
        EMPTY_ICON_MAP.put("+31",R.mipmap.coutry_31);
        EMPTY_ICON_MAP.put("+32",R.mipmap.coutry_32);
        EMPTY_ICON_MAP.put("+33",R.mipmap.coutry_33);
        EMPTY_ICON_MAP.put("+34",R.mipmap.coutry_34);
        EMPTY_ICON_MAP.put("+36",R.mipmap.coutry_36);
        EMPTY_ICON_MAP.put("+39",R.mipmap.coutry_39);
        EMPTY_ICON_MAP.put("+40",R.mipmap.coutry_40);
        EMPTY_ICON_MAP.put("+41",R.mipmap.coutry_41);
        EMPTY_ICON_MAP.put("+43",R.mipmap.coutry_43);
        // The entries keep to ascending numeric order only by the order the lines are written
        // here. Anything that shows them in sequence relies on that, because the LinkedHashMap
        // does not sort.
        EMPTY_ICON_MAP.put("+44",R.mipmap.coutry_44);
        EMPTY_ICON_MAP.put("+45",R.mipmap.coutry_45);
        EMPTY_ICON_MAP.put("+46",R.mipmap.coutry_46);
        EMPTY_ICON_MAP.put("+47",R.mipmap.coutry_47);
        EMPTY_ICON_MAP.put("+48",R.mipmap.coutry_48);
        EMPTY_ICON_MAP.put("+49",R.mipmap.coutry_49);
        EMPTY_ICON_MAP.put("+51",R.mipmap.coutry_51);
        EMPTY_ICON_MAP.put("+52",R.mipmap.coutry_52);
        EMPTY_ICON_MAP.put("+53",R.mipmap.coutry_53);
        EMPTY_ICON_MAP.put("+54",R.mipmap.coutry_54);
        EMPTY_ICON_MAP.put("+55",R.mipmap.coutry_55);
        EMPTY_ICON_MAP.put("+56",R.mipmap.coutry_56);
        EMPTY_ICON_MAP.put("+57",R.mipmap.coutry_57);
        EMPTY_ICON_MAP.put("+58",R.mipmap.coutry_58);
        EMPTY_ICON_MAP.put("+60",R.mipmap.coutry_60);
        EMPTY_ICON_MAP.put("+61",R.mipmap.coutry_61);
        EMPTY_ICON_MAP.put("+62",R.mipmap.coutry_62);
        EMPTY_ICON_MAP.put("+63",R.mipmap.coutry_63);
        EMPTY_ICON_MAP.put("+64",R.mipmap.coutry_64);
        EMPTY_ICON_MAP.put("+65",R.mipmap.coutry_65);
        EMPTY_ICON_MAP.put("+66",R.mipmap.coutry_66);
        EMPTY_ICON_MAP.put("+81",R.mipmap.coutry_81);
        EMPTY_ICON_MAP.put("+82",R.mipmap.coutry_82);
        EMPTY_ICON_MAP.put("+84",R.mipmap.coutry_84);
        EMPTY_ICON_MAP.put("+86",R.mipmap.coutry_86);
        EMPTY_ICON_MAP.put("+90",R.mipmap.coutry_90);
        EMPTY_ICON_MAP.put("+91",R.mipmap.coutry_91);
        EMPTY_ICON_MAP.put("+92",R.mipmap.coutry_92);
        EMPTY_ICON_MAP.put("+93",R.mipmap.coutry_93);
        EMPTY_ICON_MAP.put("+94",R.mipmap.coutry_94);
        EMPTY_ICON_MAP.put("+95",R.mipmap.coutry_95);
        EMPTY_ICON_MAP.put("+98",R.mipmap.coutry_98);
        // Three-digit keys start here. Matching is on the whole string with no prefix logic, so
        // "+212" never falls back to "+21" or "+2", and those two shorter keys are not in the map
        // at all.
        EMPTY_ICON_MAP.put("+212",R.mipmap.coutry_212);
        EMPTY_ICON_MAP.put("+213",R.mipmap.coutry_213);
        EMPTY_ICON_MAP.put("+216",R.mipmap.coutry_216);
        EMPTY_ICON_MAP.put("+218",R.mipmap.coutry_218);
        EMPTY_ICON_MAP.put("+220",R.mipmap.coutry_220);
        EMPTY_ICON_MAP.put("+221",R.mipmap.coutry_221);
        EMPTY_ICON_MAP.put("+222",R.mipmap.coutry_222);
        EMPTY_ICON_MAP.put("+223",R.mipmap.coutry_223);
        EMPTY_ICON_MAP.put("+224",R.mipmap.coutry_224);
        EMPTY_ICON_MAP.put("+225",R.mipmap.coutry_225);
        EMPTY_ICON_MAP.put("+226",R.mipmap.coutry_226);
        EMPTY_ICON_MAP.put("+227",R.mipmap.coutry_227);
        EMPTY_ICON_MAP.put("+228",R.mipmap.coutry_228);
        EMPTY_ICON_MAP.put("+229",R.mipmap.coutry_229);
        EMPTY_ICON_MAP.put("+230",R.mipmap.coutry_230);
        EMPTY_ICON_MAP.put("+231",R.mipmap.coutry_231);
        EMPTY_ICON_MAP.put("+232",R.mipmap.coutry_232);
        EMPTY_ICON_MAP.put("+233",R.mipmap.coutry_233);
        EMPTY_ICON_MAP.put("+234",R.mipmap.coutry_234);
        EMPTY_ICON_MAP.put("+235",R.mipmap.coutry_235);
        EMPTY_ICON_MAP.put("+236",R.mipmap.coutry_236);
        EMPTY_ICON_MAP.put("+237",R.mipmap.coutry_237);
        EMPTY_ICON_MAP.put("+238",R.mipmap.coutry_238);
        EMPTY_ICON_MAP.put("+239",R.mipmap.coutry_239);
        EMPTY_ICON_MAP.put("+240",R.mipmap.coutry_240);
        // Although "+998" is numerically larger, it is put between "+240" and "+241". Iteration
        // therefore yields it at this position, so a list built from this map shows it between
        // those two codes.
        EMPTY_ICON_MAP.put("+998",R.mipmap.coutry_998);
        EMPTY_ICON_MAP.put("+241",R.mipmap.coutry_241);
        EMPTY_ICON_MAP.put("+242",R.mipmap.coutry_242);
        EMPTY_ICON_MAP.put("+243",R.mipmap.coutry_243);
        EMPTY_ICON_MAP.put("+244",R.mipmap.coutry_244);
        EMPTY_ICON_MAP.put("+245",R.mipmap.coutry_245);
        EMPTY_ICON_MAP.put("+247",R.mipmap.coutry_247);
        EMPTY_ICON_MAP.put("+248",R.mipmap.coutry_248);
        EMPTY_ICON_MAP.put("+249",R.mipmap.coutry_249);
        EMPTY_ICON_MAP.put("+250",R.mipmap.coutry_250);
        EMPTY_ICON_MAP.put("+251",R.mipmap.coutry_251);
        EMPTY_ICON_MAP.put("+252",R.mipmap.coutry_252);
        EMPTY_ICON_MAP.put("+253",R.mipmap.coutry_253);
        EMPTY_ICON_MAP.put("+254",R.mipmap.coutry_254);
        EMPTY_ICON_MAP.put("+255",R.mipmap.coutry_255);
        EMPTY_ICON_MAP.put("+256",R.mipmap.coutry_256);
        EMPTY_ICON_MAP.put("+257",R.mipmap.coutry_257);
        EMPTY_ICON_MAP.put("+258",R.mipmap.coutry_258);
        EMPTY_ICON_MAP.put("+260",R.mipmap.coutry_260);
        EMPTY_ICON_MAP.put("+261",R.mipmap.coutry_261);
        // A put that reused an existing key would replace the value but keep the key's first
        // position, because LinkedHashMap keeps insertion order on re-insertion. The keys here are
        // all distinct, so that case does not arise.
        EMPTY_ICON_MAP.put("+262",R.mipmap.coutry_262);
        EMPTY_ICON_MAP.put("+263",R.mipmap.coutry_263);
        EMPTY_ICON_MAP.put("+264",R.mipmap.coutry_264);
        EMPTY_ICON_MAP.put("+265",R.mipmap.coutry_265);
        EMPTY_ICON_MAP.put("+266",R.mipmap.coutry_266);
        EMPTY_ICON_MAP.put("+267",R.mipmap.coutry_267);
        EMPTY_ICON_MAP.put("+268",R.mipmap.coutry_268);
        EMPTY_ICON_MAP.put("+297",R.mipmap.coutry_297);
        EMPTY_ICON_MAP.put("+298",R.mipmap.coutry_298);
        EMPTY_ICON_MAP.put("+327",R.mipmap.coutry_327);
        EMPTY_ICON_MAP.put("+331",R.mipmap.coutry_331);
        EMPTY_ICON_MAP.put("+350",R.mipmap.coutry_350);
        EMPTY_ICON_MAP.put("+351",R.mipmap.coutry_351);
        EMPTY_ICON_MAP.put("+352",R.mipmap.coutry_352);
        EMPTY_ICON_MAP.put("+353",R.mipmap.coutry_353);
        EMPTY_ICON_MAP.put("+354",R.mipmap.coutry_354);
        EMPTY_ICON_MAP.put("+355",R.mipmap.coutry_355);
        EMPTY_ICON_MAP.put("+356",R.mipmap.coutry_356);
        EMPTY_ICON_MAP.put("+357",R.mipmap.coutry_357);
        EMPTY_ICON_MAP.put("+358",R.mipmap.coutry_358);
        EMPTY_ICON_MAP.put("+359",R.mipmap.coutry_359);
        EMPTY_ICON_MAP.put("+370",R.mipmap.coutry_370);
        EMPTY_ICON_MAP.put("+371",R.mipmap.coutry_371);
        EMPTY_ICON_MAP.put("+372",R.mipmap.coutry_372);
        EMPTY_ICON_MAP.put("+373",R.mipmap.coutry_373);
        EMPTY_ICON_MAP.put("+374",R.mipmap.coutry_374);
        EMPTY_ICON_MAP.put("+375",R.mipmap.coutry_375);
        EMPTY_ICON_MAP.put("+376",R.mipmap.coutry_376);
        EMPTY_ICON_MAP.put("+377",R.mipmap.coutry_377);
        EMPTY_ICON_MAP.put("+378",R.mipmap.coutry_378);
        EMPTY_ICON_MAP.put("+379",R.mipmap.coutry_379);
        EMPTY_ICON_MAP.put("+380",R.mipmap.coutry_380);
        EMPTY_ICON_MAP.put("+381",R.mipmap.coutry_381);
        EMPTY_ICON_MAP.put("+382",R.mipmap.coutry_382);
        // The codes jump from "+382" to "+386", and also skip "+383" through "+385". Lookups for
        // the missing codes return null.
        EMPTY_ICON_MAP.put("+386",R.mipmap.coutry_386);
        EMPTY_ICON_MAP.put("+387",R.mipmap.coutry_387);
        EMPTY_ICON_MAP.put("+389",R.mipmap.coutry_389);
        EMPTY_ICON_MAP.put("+420",R.mipmap.coutry_420);
        EMPTY_ICON_MAP.put("+421",R.mipmap.coutry_421);
        EMPTY_ICON_MAP.put("+423",R.mipmap.coutry_423);
        EMPTY_ICON_MAP.put("+501",R.mipmap.coutry_501);
        EMPTY_ICON_MAP.put("+502",R.mipmap.coutry_502);
        EMPTY_ICON_MAP.put("+503",R.mipmap.coutry_503);
        EMPTY_ICON_MAP.put("+504",R.mipmap.coutry_504);
        EMPTY_ICON_MAP.put("+505",R.mipmap.coutry_505);
        EMPTY_ICON_MAP.put("+506",R.mipmap.coutry_506);
        EMPTY_ICON_MAP.put("+507",R.mipmap.coutry_507);
        EMPTY_ICON_MAP.put("+509",R.mipmap.coutry_509);
        EMPTY_ICON_MAP.put("+591",R.mipmap.coutry_591);
        EMPTY_ICON_MAP.put("+592",R.mipmap.coutry_592);
        EMPTY_ICON_MAP.put("+593",R.mipmap.coutry_593);
        EMPTY_ICON_MAP.put("+594",R.mipmap.coutry_594);
        EMPTY_ICON_MAP.put("+595",R.mipmap.coutry_595);
        EMPTY_ICON_MAP.put("+596",R.mipmap.coutry_596);
        EMPTY_ICON_MAP.put("+597",R.mipmap.coutry_597);
        EMPTY_ICON_MAP.put("+598",R.mipmap.coutry_598);
        EMPTY_ICON_MAP.put("+599",R.mipmap.coutry_599);
        EMPTY_ICON_MAP.put("+673",R.mipmap.coutry_673);
        EMPTY_ICON_MAP.put("+674",R.mipmap.coutry_674);
        EMPTY_ICON_MAP.put("+675",R.mipmap.coutry_675);
        EMPTY_ICON_MAP.put("+676",R.mipmap.coutry_676);
        EMPTY_ICON_MAP.put("+677",R.mipmap.coutry_677);
        EMPTY_ICON_MAP.put("+678",R.mipmap.coutry_678);
        EMPTY_ICON_MAP.put("+679",R.mipmap.coutry_679);
        EMPTY_ICON_MAP.put("+682",R.mipmap.coutry_682);
        EMPTY_ICON_MAP.put("+684",R.mipmap.coutry_684);
        EMPTY_ICON_MAP.put("+685",R.mipmap.coutry_685);
        EMPTY_ICON_MAP.put("+686",R.mipmap.coutry_686);
        EMPTY_ICON_MAP.put("+689",R.mipmap.coutry_689);
        // Codes 850 to 886 skip several values such as "+851" and "+854". Only the exact strings
        // put here resolve to an icon.
        EMPTY_ICON_MAP.put("+850",R.mipmap.coutry_850);
        EMPTY_ICON_MAP.put("+852",R.mipmap.coutry_852);
        EMPTY_ICON_MAP.put("+853",R.mipmap.coutry_853);
        EMPTY_ICON_MAP.put("+855",R.mipmap.coutry_855);
        EMPTY_ICON_MAP.put("+856",R.mipmap.coutry_856);
        EMPTY_ICON_MAP.put("+880",R.mipmap.coutry_880);
        EMPTY_ICON_MAP.put("+886",R.mipmap.coutry_886);
        EMPTY_ICON_MAP.put("+960",R.mipmap.coutry_960);
        EMPTY_ICON_MAP.put("+961",R.mipmap.coutry_961);
        EMPTY_ICON_MAP.put("+962",R.mipmap.coutry_962);
        EMPTY_ICON_MAP.put("+963",R.mipmap.coutry_963);
        EMPTY_ICON_MAP.put("+964",R.mipmap.coutry_964);
        EMPTY_ICON_MAP.put("+965",R.mipmap.coutry_965);
        EMPTY_ICON_MAP.put("+966",R.mipmap.coutry_966);
        EMPTY_ICON_MAP.put("+967",R.mipmap.coutry_967);
        EMPTY_ICON_MAP.put("+968",R.mipmap.coutry_968);
        EMPTY_ICON_MAP.put("+971",R.mipmap.coutry_971);
        EMPTY_ICON_MAP.put("+972",R.mipmap.coutry_972);
        EMPTY_ICON_MAP.put("+973",R.mipmap.coutry_973);
        EMPTY_ICON_MAP.put("+974",R.mipmap.coutry_974);
        EMPTY_ICON_MAP.put("+975",R.mipmap.coutry_975);
        EMPTY_ICON_MAP.put("+976",R.mipmap.coutry_976);
        EMPTY_ICON_MAP.put("+977",R.mipmap.coutry_977);
        EMPTY_ICON_MAP.put("+992",R.mipmap.coutry_992);
        EMPTY_ICON_MAP.put("+993",R.mipmap.coutry_993);
        EMPTY_ICON_MAP.put("+994",R.mipmap.coutry_994);
        EMPTY_ICON_MAP.put("+995",R.mipmap.coutry_995);
        // Four-digit keys start here. "+1242" is a separate key from "+1", so a lookup with the
        // full four-digit code returns coutry_1242 and a lookup with "+1" returns coutry_1.
        EMPTY_ICON_MAP.put("+1242",R.mipmap.coutry_1242);
        EMPTY_ICON_MAP.put("+1246",R.mipmap.coutry_1246);
        EMPTY_ICON_MAP.put("+1264",R.mipmap.coutry_1264);
        EMPTY_ICON_MAP.put("+1268",R.mipmap.coutry_1268);
        EMPTY_ICON_MAP.put("+1345",R.mipmap.coutry_1345);
        EMPTY_ICON_MAP.put("+1441",R.mipmap.coutry_1441);
        EMPTY_ICON_MAP.put("+1664",R.mipmap.coutry_1664);
        EMPTY_ICON_MAP.put("+1670",R.mipmap.coutry_1670);
        EMPTY_ICON_MAP.put("+1671",R.mipmap.coutry_1671);
        EMPTY_ICON_MAP.put("+1758",R.mipmap.coutry_1758);
        EMPTY_ICON_MAP.put("+1784",R.mipmap.coutry_1784);
        EMPTY_ICON_MAP.put("+1787",R.mipmap.coutry_1787);
        // "+1473" is put after "+1787", so in iteration it comes after the higher codes instead of
        // in numeric place. "+1809" is put last of all further down.
        EMPTY_ICON_MAP.put("+1473",R.mipmap.coutry_1473);
        EMPTY_ICON_MAP.put("+1868",R.mipmap.coutry_1868);
        EMPTY_ICON_MAP.put("+1876",R.mipmap.coutry_1876);
        EMPTY_ICON_MAP.put("+1809",R.mipmap.coutry_1809);

        // Name keys are filled only after the whole code map is built, and the two maps share no
        // state other than the resource ids. "canada" reuses coutry_1, the same id stored under
        // "+1".
        ICON_MAP.put("canada",R.mipmap.coutry_1);//北美洲
        ICON_MAP.put("kazakstan",R.mipmap.coutry_7);
        ICON_MAP.put("egypt",R.mipmap.coutry_20);
        ICON_MAP.put("south africa",R.mipmap.coutry_27);
        ICON_MAP.put("greece",R.mipmap.coutry_30);//欧洲
        ICON_MAP.put("netherlands",R.mipmap.coutry_31);
        ICON_MAP.put("belgium",R.mipmap.coutry_32);
        ICON_MAP.put("france",R.mipmap.coutry_33);
        ICON_MAP.put("spain",R.mipmap.coutry_34);
        ICON_MAP.put("hungary",R.mipmap.coutry_36);
        ICON_MAP.put("italy",R.mipmap.coutry_39);
        ICON_MAP.put("romania",R.mipmap.coutry_40);
        ICON_MAP.put("switzerland",R.mipmap.coutry_41);
        ICON_MAP.put("austria",R.mipmap.coutry_43);
        ICON_MAP.put("united kingdom",R.mipmap.coutry_44);
        ICON_MAP.put("denmark",R.mipmap.coutry_45);
        // Unlike most keys in this map, this one starts with a capital letter. Because lookups are
        // case-sensitive, get("Sweden") finds coutry_46 but get("sweden") returns null.
        ICON_MAP.put("Sweden",R.mipmap.coutry_46);
        ICON_MAP.put("norway",R.mipmap.coutry_47);
        ICON_MAP.put("poland",R.mipmap.coutry_48);
        ICON_MAP.put("germany",R.mipmap.coutry_49);//欧洲
        ICON_MAP.put("peru",R.mipmap.coutry_51);//南美洲
        ICON_MAP.put("mexico",R.mipmap.coutry_52);
        ICON_MAP.put("cuba",R.mipmap.coutry_53);
        ICON_MAP.put("argentina",R.mipmap.coutry_54);
        ICON_MAP.put("brazil",R.mipmap.coutry_55);
        ICON_MAP.put("chile",R.mipmap.coutry_56);
        ICON_MAP.put("colombia",R.mipmap.coutry_57);
        ICON_MAP.put("venezuela",R.mipmap.coutry_58);
        ICON_MAP.put("malaysia",R.mipmap.coutry_60);
        ICON_MAP.put("australia",R.mipmap.coutry_61);
        ICON_MAP.put("indonesia",R.mipmap.coutry_62);//亚洲
        ICON_MAP.put("philippines",R.mipmap.coutry_63);
        ICON_MAP.put("new zealand",R.mipmap.coutry_64);
        ICON_MAP.put("singapore",R.mipmap.coutry_65);
        ICON_MAP.put("thailand",R.mipmap.coutry_66);
        ICON_MAP.put("japan",R.mipmap.coutry_81);
        ICON_MAP.put("korea",R.mipmap.coutry_82);
        ICON_MAP.put("vietnam",R.mipmap.coutry_84);
        ICON_MAP.put("china",R.mipmap.coutry_86);
        ICON_MAP.put("turkey",R.mipmap.coutry_90);
        ICON_MAP.put("india",R.mipmap.coutry_91);
        ICON_MAP.put("pakistan",R.mipmap.coutry_92);
        ICON_MAP.put("afghanistan",R.mipmap.coutry_93);
        // This key has an inner capital and no space, so only the exact string "sriLanka" matches
        // it.
        ICON_MAP.put("sriLanka",R.mipmap.coutry_94);
        ICON_MAP.put("burma",R.mipmap.coutry_95);
        ICON_MAP.put("iran",R.mipmap.coutry_98);
        ICON_MAP.put("morocco",R.mipmap.coutry_212);//非洲
        ICON_MAP.put("algeria",R.mipmap.coutry_213);
        ICON_MAP.put("tunisia",R.mipmap.coutry_216);
        ICON_MAP.put("libya",R.mipmap.coutry_218);
        ICON_MAP.put("gambia",R.mipmap.coutry_220);
        ICON_MAP.put("senegal",R.mipmap.coutry_221);
        // No name is put for coutry_222, although "+222" exists in the code map. ICON_MAP covers
        // only part of the code map's ids, so some icons can be reached only by code.
        ICON_MAP.put("mali",R.mipmap.coutry_223);
        ICON_MAP.put("guinea",R.mipmap.coutry_224);
        ICON_MAP.put("ivory coast",R.mipmap.coutry_225);
        ICON_MAP.put("burkina faso",R.mipmap.coutry_226);
        ICON_MAP.put("niger",R.mipmap.coutry_227);
        ICON_MAP.put("togo",R.mipmap.coutry_228);
        ICON_MAP.put("benin",R.mipmap.coutry_229);
        ICON_MAP.put("mauritius",R.mipmap.coutry_230);
        ICON_MAP.put("liberia",R.mipmap.coutry_231);
        ICON_MAP.put("sierra leone",R.mipmap.coutry_232);
        ICON_MAP.put("ghana",R.mipmap.coutry_233);
        ICON_MAP.put("nigeria",R.mipmap.coutry_234);
        ICON_MAP.put("chad",R.mipmap.coutry_235);
        ICON_MAP.put("central african republic",R.mipmap.coutry_236);
        ICON_MAP.put("cameroon",R.mipmap.coutry_237);
        // The sequence goes from coutry_237 to coutry_239 with no name for coutry_238. "+238"
        // still resolves in the code map.
        ICON_MAP.put("sao tome and principe",R.mipmap.coutry_239);
        // The position of this entry in put order matches that of "+998" in the code map, between
        // the 239 and 241 entries, so the two maps iterate in the same relative order here.
        ICON_MAP.put("uzbekistan",R.mipmap.coutry_998);
        ICON_MAP.put("gabon",R.mipmap.coutry_241);
        ICON_MAP.put("republic of the congo",R.mipmap.coutry_242);
        ICON_MAP.put("democratic republic of the congo",R.mipmap.coutry_243);//刚果民主共和国
        ICON_MAP.put("angola",R.mipmap.coutry_244);
        ICON_MAP.put("ascension",R.mipmap.coutry_247);
        ICON_MAP.put("seychelles",R.mipmap.coutry_248);
        ICON_MAP.put("sudan",R.mipmap.coutry_249);
        ICON_MAP.put("ethiopia",R.mipmap.coutry_251);
        ICON_MAP.put("somali",R.mipmap.coutry_252);
        ICON_MAP.put("djibouti",R.mipmap.coutry_253);
        ICON_MAP.put("kenya",R.mipmap.coutry_254);
        ICON_MAP.put("tanzania",R.mipmap.coutry_255);
        ICON_MAP.put("uganda",R.mipmap.coutry_256);
        ICON_MAP.put("burundi",R.mipmap.coutry_257);
        ICON_MAP.put("mozambique",R.mipmap.coutry_258);
        ICON_MAP.put("zambia",R.mipmap.coutry_260);
        ICON_MAP.put("madagascar",R.mipmap.coutry_261);
        ICON_MAP.put("reunion",R.mipmap.coutry_262);
        ICON_MAP.put("zimbabwe",R.mipmap.coutry_263);
        ICON_MAP.put("namibia",R.mipmap.coutry_264);
        ICON_MAP.put("malawi",R.mipmap.coutry_265);
        ICON_MAP.put("lesotho",R.mipmap.coutry_266);
        ICON_MAP.put("botswana",R.mipmap.coutry_267);
        ICON_MAP.put("swaziland",R.mipmap.coutry_268);
        // Names for coutry_297, coutry_298, coutry_327 and coutry_331 are not put, so those ids
        // are reachable only through the code map.
        ICON_MAP.put("gibraltar",R.mipmap.coutry_350);//欧洲
        ICON_MAP.put("portugal",R.mipmap.coutry_351);
        ICON_MAP.put("luxembourg",R.mipmap.coutry_352);
        ICON_MAP.put("ireland",R.mipmap.coutry_353);
        ICON_MAP.put("iceland",R.mipmap.coutry_354);
        ICON_MAP.put("malta",R.mipmap.coutry_356);
        ICON_MAP.put("cyprus",R.mipmap.coutry_357);//塞浦路斯共和国
        ICON_MAP.put("finland",R.mipmap.coutry_358);
        ICON_MAP.put("bulgaria",R.mipmap.coutry_359);
        ICON_MAP.put("lithuania",R.mipmap.coutry_370);
        ICON_MAP.put("latvia",R.mipmap.coutry_371);
        ICON_MAP.put("estonia",R.mipmap.coutry_372);
        ICON_MAP.put("moldova",R.mipmap.coutry_373);
        ICON_MAP.put("armenia",R.mipmap.coutry_374);
        ICON_MAP.put("belarus",R.mipmap.coutry_375);
        ICON_MAP.put("andorra",R.mipmap.coutry_376);
        ICON_MAP.put("monaco",R.mipmap.coutry_377);
        ICON_MAP.put("san marino",R.mipmap.coutry_378);
        ICON_MAP.put("ukraine",R.mipmap.coutry_380);
        // The key "yugoslavia" takes coutry_381. coutry_382, coutry_387 and coutry_389 have no
        // name keys here.
        ICON_MAP.put("yugoslavia",R.mipmap.coutry_381);//南斯拉夫
        ICON_MAP.put("slovenia",R.mipmap.coutry_386);
        ICON_MAP.put("czech republic",R.mipmap.coutry_420);
        ICON_MAP.put("slovakia",R.mipmap.coutry_421);//斯洛伐克共和国
        ICON_MAP.put("liechtenstein",R.mipmap.coutry_423);//公国
        ICON_MAP.put("belize",R.mipmap.coutry_501);//北美洲
        ICON_MAP.put("guatemala",R.mipmap.coutry_502);
        // The key is stored as the literal text "ei salvador", so a lookup must use exactly that
        // string to get coutry_503.
        ICON_MAP.put("ei salvador",R.mipmap.coutry_503);//萨尔瓦多
        ICON_MAP.put("honduras",R.mipmap.coutry_504);
        ICON_MAP.put("nicaragua",R.mipmap.coutry_505);
        ICON_MAP.put("costa rica",R.mipmap.coutry_506);//哥斯达黎加
        ICON_MAP.put("panama",R.mipmap.coutry_507);
        ICON_MAP.put("haiti",R.mipmap.coutry_509);
        ICON_MAP.put("bolivia",R.mipmap.coutry_591);//南美洲
        ICON_MAP.put("guyana",R.mipmap.coutry_592);//圭亚那
        ICON_MAP.put("ecuador",R.mipmap.coutry_593);//厄瓜多尔
        ICON_MAP.put("guiana",R.mipmap.coutry_594);//法属圭亚那
        ICON_MAP.put("paraguay",R.mipmap.coutry_595);//巴拉圭
        ICON_MAP.put("martinique",R.mipmap.coutry_596);//马提尼克
        ICON_MAP.put("suriname",R.mipmap.coutry_597);//苏里南
        ICON_MAP.put("uruguay",R.mipmap.coutry_598);//乌拉圭
        // This key is matched only by the exact text "netheriands antilles" and resolves to
        // coutry_599.
        ICON_MAP.put("netheriands antilles",R.mipmap.coutry_599);//荷属安的列斯
        ICON_MAP.put("brunei",R.mipmap.coutry_673);
        ICON_MAP.put("nauru",R.mipmap.coutry_674);//瑙鲁
        ICON_MAP.put("papua new cuinea",R.mipmap.coutry_675);//巴布亚新几内亚
        ICON_MAP.put("tonga",R.mipmap.coutry_676);//汤加
        // Keys ending in " is" keep the space and the two letters as part of the string. A lookup
        // for "solomon" alone returns null.
        ICON_MAP.put("solomon is",R.mipmap.coutry_677);//所罗门群岛
        ICON_MAP.put("fiji",R.mipmap.coutry_679);
        ICON_MAP.put("cook is",R.mipmap.coutry_682);
        ICON_MAP.put("samoa eastern",R.mipmap.coutry_684);
        ICON_MAP.put("samoa western",R.mipmap.coutry_685);
        ICON_MAP.put("french polynesia",R.mipmap.coutry_689);//法属波利尼西亚
        ICON_MAP.put("north korea",R.mipmap.coutry_850);
        // This mixed-case key is matched only by "Hongkong"; "hongkong" or "hong kong" return
        // null.
        ICON_MAP.put("Hongkong",R.mipmap.coutry_852);
        ICON_MAP.put("macao",R.mipmap.coutry_853);
        ICON_MAP.put("kampuchea",R.mipmap.coutry_855);//柬埔寨
        ICON_MAP.put("laos",R.mipmap.coutry_856);//老挝
        ICON_MAP.put("bangladesh",R.mipmap.coutry_880);//亚洲
        ICON_MAP.put("taiwan",R.mipmap.coutry_886);
        ICON_MAP.put("maldives",R.mipmap.coutry_960);//马尔代夫
        ICON_MAP.put("lebanon",R.mipmap.coutry_961);//黎巴嫩
        ICON_MAP.put("jordan",R.mipmap.coutry_962);
        ICON_MAP.put("syria",R.mipmap.coutry_963);//叙利亚
        ICON_MAP.put("iraq",R.mipmap.coutry_964);//伊拉克
        ICON_MAP.put("kuwait",R.mipmap.coutry_965);//科威特
        ICON_MAP.put("saudi arabia",R.mipmap.coutry_966);//沙特阿拉伯
        ICON_MAP.put("yemen",R.mipmap.coutry_967);//也门
        ICON_MAP.put("oman",R.mipmap.coutry_968);//阿曼
        ICON_MAP.put("united arab emirates",R.mipmap.coutry_971);//阿拉伯联合酋长国
        ICON_MAP.put("israel",R.mipmap.coutry_972);//以色列
        ICON_MAP.put("bahrain",R.mipmap.coutry_973);//巴林
        ICON_MAP.put("qatar",R.mipmap.coutry_974);//卡塔尔
        ICON_MAP.put("mongolia",R.mipmap.coutry_976);//蒙古
        // This entry is matched only by the literal "nnpal" and resolves to coutry_977.
        ICON_MAP.put("nnpal",R.mipmap.coutry_977);//尼泊尔
        // The jump from coutry_977 to coutry_992 means coutry_975 has no name key even though
        // "+975" is in the code map.
        ICON_MAP.put("tajikstan",R.mipmap.coutry_992);//塔吉克斯坦
        ICON_MAP.put("turkmenistan",R.mipmap.coutry_993);//土库曼斯坦
        ICON_MAP.put("azerbaijan",R.mipmap.coutry_994);//阿塞拜疆
        ICON_MAP.put("georgia",R.mipmap.coutry_995);//格鲁吉亚
        ICON_MAP.put("bahamas",R.mipmap.coutry_1242);//巴哈马
        ICON_MAP.put("barbados",R.mipmap.coutry_1246);//巴巴多斯岛
        ICON_MAP.put("anguilla",R.mipmap.coutry_1264);//安圭拉岛
        ICON_MAP.put("antigua and barbuda",R.mipmap.coutry_1268);//安提瓜和巴布达
        ICON_MAP.put("cayman is",R.mipmap.coutry_1345);//开曼群岛
        ICON_MAP.put("bermuda is",R.mipmap.coutry_1441);//百幕大群岛
        ICON_MAP.put("montserrat is",R.mipmap.coutry_1664);//蒙特塞拉岛
        ICON_MAP.put("mariana is",R.mipmap.coutry_1670);//马利亚那群岛
        ICON_MAP.put("guam",R.mipmap.coutry_1671);//关岛
        ICON_MAP.put("saint lueia",R.mipmap.coutry_1758);//圣卢西亚
        ICON_MAP.put("saint vincent",R.mipmap.coutry_1784);//圣文森特岛
        ICON_MAP.put("puerto rico",R.mipmap.coutry_1787);//波多黎各
        // As in the code map, coutry_1473 is put after coutry_1787, so iteration of both maps
        // places it after the higher numbers.
        ICON_MAP.put("grenada",R.mipmap.coutry_1473);//格林纳达
        ICON_MAP.put("trinidad and tobago",R.mipmap.coutry_1868);//特立尼达和多巴哥
        ICON_MAP.put("jamaica",R.mipmap.coutry_1876);//牙买加
        // This is the last put, so "dominica rep" is the final entry when either map is iterated.
        // Its id coutry_1809 is also the one stored under "+1809", the last key of the code map.
        ICON_MAP.put("dominica rep",R.mipmap.coutry_1809);//多米尼加共和国

    }
}
