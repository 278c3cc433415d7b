/*
 * Holds fixed reference data as static arrays that other code reads by index: the preloaded
 * CITIES, the ordered WUDU and SALAH step lists, the iftar dua strings and the RAKAHS table. City
 * is the only type that computes anything. Its zone() resolves the stored zone ID, and its
 * method() maps the uae flag to one of two PrayerTimes method constants, so prayer-time code needs
 * only a City to get coordinates, zone and method together. Each Step carries an art ID from the
 * W_ or P_ constants. The SALAH list reuses those IDs, so a step is identified by its position in
 * the array, not by its art value. RAKAHS rows hold five strings each, and cells such as "4*" or
 * "4 or 2" mean counts must be shown as text, not parsed as numbers.
 */
package ae.lormevo.noor;

import java.util.TimeZone;

/**
 * Static reference content: the city list, the wudu steps, the salah steps and
 * the rak'ah table.
 */
final class Content {

  /** One preloaded city: coordinates plus the zone and method its prayer times use. */
  static final class City {
    /**
     * tz is a time-zone ID string that is only resolved when zone() is called; all preloaded
     * cities use one of just two IDs, one for the UAE rows and one for the Indian rows.
     */
    final String name, country, tz;
    /**
     * Decimal degrees. Every preloaded entry is positive, which in the usual convention means
     * north latitude and east longitude; a city west of Greenwich or south of the equator would
     * need negative values.
     */
    final double lat, lng;
    /**
     * Set per city rather than derived from the country string, although in the shown list it is
     * true for exactly the rows whose country is "UAE".
     */
    final boolean uae; // true = UAE method, false = Karachi method

    /**
     * Arguments come in the order name, country, lat, lng, tz, uae, which differs from the order
     * the fields are declared in; the CITIES rows follow this constructor order. No value is
     * checked, so a mistyped zone ID or swapped coordinates surface only later, through zone() or
     * whatever reads lat and lng.
     */
    City(String name, String country, double lat, double lng, String tz, boolean uae) {
      this.name = name;
      this.country = country;
      this.lat = lat;
      this.lng = lng;
      this.tz = tz;
      this.uae = uae;
    }

    /**
     * Looks the ID up on every call through TimeZone.getTimeZone, which falls back to GMT instead
     * of failing when it does not recognise the ID. For example, a typo such as "Asia/Dubia" in a
     * CITIES row would silently give GMT times with no error.
     */
    TimeZone zone() {
      return TimeZone.getTimeZone(tz);
    }

    /**
     * Maps the flag to one of exactly two method constants: Dubai (uae true) gets PrayerTimes.UAE,
     * and Kochi (uae false) gets PrayerTimes.KARACHI. A third calculation method could not be
     * expressed without replacing this boolean with a wider field.
     */
    PrayerTimes.Method method() {
      return uae ? PrayerTimes.UAE : PrayerTimes.KARACHI;
    }
  }

  /** 8 UAE cities on the UAE method, 11 Indian cities on the Karachi method. */
  static final City[] CITIES = {
      new City("Dubai",            "UAE",   25.2048, 55.2708, "Asia/Dubai",    true),
      new City("Abu Dhabi",        "UAE",   24.4539, 54.3773, "Asia/Dubai",    true),
      new City("Sharjah",          "UAE",   25.3463, 55.4209, "Asia/Dubai",    true),
      new City("Ajman",            "UAE",   25.4052, 55.5136, "Asia/Dubai",    true),
      new City("Umm Al Quwain",    "UAE",   25.5647, 55.5552, "Asia/Dubai",    true),
      new City("Ras Al Khaimah",   "UAE",   25.8007, 55.9762, "Asia/Dubai",    true),
      new City("Fujairah",         "UAE",   25.1288, 56.3265, "Asia/Dubai",    true),
      new City("Al Ain",           "UAE",   24.2075, 55.7447, "Asia/Dubai",    true),
      new City("Kozhikode",        "India", 11.2588, 75.7804, "Asia/Kolkata",  false),
      new City("Kannur",           "India", 11.8745, 75.3704, "Asia/Kolkata",  false),
      new City("Malappuram",       "India", 11.0510, 76.0711, "Asia/Kolkata",  false),
      new City("Kochi",            "India",  9.9312, 76.2673, "Asia/Kolkata",  false),
      new City("Thiruvananthapuram","India", 8.5241, 76.9366, "Asia/Kolkata",  false),
      new City("Mangaluru",        "India", 12.9141, 74.8560, "Asia/Kolkata",  false),
      new City("Bengaluru",        "India", 12.9716, 77.5946, "Asia/Kolkata",  false),
      new City("Chennai",          "India", 13.0827, 80.2707, "Asia/Kolkata",  false),
      new City("Hyderabad",        "India", 17.3850, 78.4867, "Asia/Kolkata",  false),
      new City("Mumbai",           "India", 19.0760, 72.8777, "Asia/Kolkata",  false),
      new City("Delhi",            "India", 28.6139, 77.2090, "Asia/Kolkata",  false),
  };

  // Wudu / salah step art IDs.
  static final int W_INTENT = 0, W_HANDS = 1, W_MOUTH = 2, W_NOSE = 3, W_FACE = 4,
      W_ARMS = 5, W_HEAD = 6, W_EARS = 7, W_FEET = 8, W_DUA = 9;
  /**
   * Salah art IDs run from 0 to 8, and several of them repeat across SALAH steps: P_QIYAM twice,
   * P_SUJOOD twice, P_JALSA three times and P_STAND_ARMS_DOWN twice. P_TABLE marks the final step,
   * whose rak'ah counts live in RAKAHS rather than in the Step itself.
   */
  static final int P_STAND_ARMS_DOWN = 0, P_TAKBIR = 1, P_QIYAM = 2, P_RUKU = 3,
      P_ITIDAL = 4, P_SUJOOD = 5, P_JALSA = 6, P_SALAM = 7, P_TABLE = 8;

  // Iftar dua: Arabic, Roman transliteration and meaning.
  static final String IFTAR_DUA =
      "\u0630\u064e\u0647\u064e\u0628\u064e \u0627\u0644\u0638\u064e\u0651\u0645\u064e\u0623\u064f \u0648\u064e\u0627\u0628\u0652\u062a\u064e\u0644\u064e\u0651\u062a\u0650 \u0627\u0644\u0652\u0639\u064f\u0631\u064f\u0648\u0642\u064f \u0648\u064e\u062b\u064e\u0628\u064e\u062a\u064e \u0627\u0644\u0652\u0623\u064e\u062c\u0652\u0631\u064f \u0625\u0650\u0646\u0652 \u0634\u064e\u0627\u0621\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u064f";
  /**
   * Plain ASCII text paired with IFTAR_DUA. Nothing in the code ties the three iftar strings
   * together, so an edit to one must be mirrored in the others by hand.
   */
  static final String IFTAR_ROMAN =
      "Dhahaba al-zama'u, wabtallat al-'uruq, wa thabata al-ajru in sha Allah";
  /**
   * Kept as loose constants rather than as a Step, so there is no art ID, title, body, note or
   * times label for the iftar text.
   */
  static final String IFTAR_MEANING =
      "The thirst is gone, the veins are moist, and the reward is certain, if Allah wills.";

  /** A wudu or salah step. */
  static final class Step {
    /**
     * Holds a W_ constant for WUDU entries and a P_ constant for SALAH entries. Both ranges start
     * at 0 and overlap, so the value only has meaning together with the array the step came from.
     */
    final int art;
    /**
     * title and body are set in every shown step, while arabic, roman, meaning, note and times may
     * each be null independently. For example, the Al-Fatiha step has arabic and meaning but a
     * null roman, and the hand-washing step has only times, so readers must null-check each field
     * on its own. times is a short display label, not a number to count with.
     */
    final String title, body, arabic, roman, meaning, note, times;

    /**
     * Takes eight positional arguments, seven of them Strings, so a value placed in the wrong slot
     * still compiles. Keep the order art, title, body, arabic, roman, meaning, note, times when
     * adding steps, and pass null for any part a step lacks.
     */
    Step(int art, String title, String body, String arabic, String roman,
         String meaning, String note, String times) {
      // Values are stored as given with no checks; art is not range-checked against the W_ or P_
      // constants.
      this.art = art;
      this.title = title;
      this.body = body;
      this.arabic = arabic;
      this.roman = roman;
      this.meaning = meaning;
      this.note = note;
      this.times = times;
    }
  }

  /**
   * Ten steps in the order they are performed. Each art value equals its index (W_INTENT at 0
   * through W_DUA at 9), so here the array index and the art ID agree. Only the first and last
   * steps carry Arabic, roman and meaning text; the eight steps between them carry a times label
   * instead, and the head step alone adds a note.
   */
  static final Step[] WUDU = {
      new Step(W_INTENT, "Intention",
          "Make the intention in your heart to purify yourself for prayer, then begin with the name of Allah.",
          "\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
          "Bismillah", "In the name of Allah", null, null),
      new Step(W_HANDS, "Wash the hands",
          "Wash both hands up to the wrists, between the fingers too. Start with the right hand.",
          null, null, null, null, "\u00D73"),
      new Step(W_MOUTH, "Rinse the mouth",
          "Take water into the mouth with the right hand, swirl it around and spit it out.",
          null, null, null, null, "\u00D73"),
      new Step(W_NOSE, "Rinse the nose",
          "Sniff water gently into the nose with the right hand, then blow it out with the left.",
          null, null, null, null, "\u00D73"),
      new Step(W_FACE, "Wash the face",
          "Wash the whole face: from the hairline to the chin, and from one ear to the other.",
          null, null, null, null, "\u00D73"),
      new Step(W_ARMS, "Wash the arms",
          "Wash the right arm from the fingertips up to and including the elbow, then the left arm.",
          null, null, null, null, "\u00D73"),
      new Step(W_HEAD, "Wipe the head",
          "With wet hands, wipe over the head from the front to the back, and back to the front.",
          null, null, null,
          "Schools differ on how much of the head to wipe. Follow your local practice.",
          "\u00D71"),
      new Step(W_EARS, "Wipe the ears",
          "Wipe inside the ears with the index fingers and behind them with the thumbs.",
          null, null, null, null, "\u00D71"),
      new Step(W_FEET, "Wash the feet",
          "Wash the right foot up to and including the ankle, between the toes too, then the left foot.",
          null, null, null, null, "\u00D73"),
      new Step(W_DUA, "After wudu",
          "Your wudu is complete. It is recommended to say:",
          "\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u0652 \u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0648\u064e\u062d\u0652\u062f\u064e\u0647\u064f \u0644\u064e\u0627 \u0634\u064e\u0631\u0650\u064a\u0643\u064e \u0644\u064e\u0647\u064f\u060c \u0648\u064e\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u064e\u0651 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064b\u0627 \u0639\u064e\u0628\u0652\u062f\u064f\u0647\u064f \u0648\u064e\u0631\u064e\u0633\u064f\u0648\u0644\u064f\u0647\u064f",
          "Ash-hadu an la ilaha illallahu wahdahu la sharika lah, wa ash-hadu anna Muhammadan 'abduhu wa rasuluh",
          "I bear witness that there is no god but Allah alone, without partner, and that Muhammad is His servant and messenger.",
          null, null),
  };

  /**
   * Fourteen steps that walk through a single rak'ah and the closing. Repetition is described in
   * text by the "Next rak'ah" step rather than by repeating entries, so the array length is not
   * the number of postures in a full prayer. Three steps give Arabic and meaning with a null
   * roman. The last step, tagged P_TABLE, has only a title and body and leads the reader to the
   * separate RAKAHS table.
   */
  static final Step[] SALAH = {
      new Step(P_STAND_ARMS_DOWN, "Intention",
          "Stand facing the Qibla, clean and in wudu. Make the intention in your heart for the prayer you are about to pray.",
          null, null, null, null, null),
      new Step(P_TAKBIR, "Opening takbir",
          "Raise both hands to the ears and say:",
          "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f",
          "Allahu Akbar", "Allah is the Greatest", null, null),
      new Step(P_QIYAM, "Standing: opening praise",
          "Place the right hand over the left on the chest or below the navel, and recite quietly:",
          "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e\u0643\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0648\u064e\u0628\u0650\u062d\u064e\u0645\u0652\u062f\u0650\u0643\u064e\u060c \u0648\u064e\u062a\u064e\u0628\u064e\u0627\u0631\u064e\u0643\u064e \u0627\u0633\u0652\u0645\u064f\u0643\u064e\u060c \u0648\u064e\u062a\u064e\u0639\u064e\u0627\u0644\u064e\u0649 \u062c\u064e\u062f\u064f\u0651\u0643\u064e\u060c \u0648\u064e\u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u063a\u064e\u064a\u0652\u0631\u064f\u0643\u064e",
          "Subhanaka Allahumma wa bihamdika, wa tabaraka smuka, wa ta'ala jadduka, wa la ilaha ghayruk",
          "Glory and praise be to You, O Allah. Blessed is Your name, high is Your majesty, and there is no god but You.",
          "Where to place the hands differs between schools.", null),
      new Step(P_QIYAM, "Standing: Al-Fatiha",
          "Recite Surah Al-Fatiha, then a short surah such as Al-Ikhlas.",
          "\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650 (\u0661) \u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u064e\u0651\u0647\u0650 \u0631\u064e\u0628\u0650\u0651 \u0627\u0644\u0652\u0639\u064e\u0627\u0644\u064e\u0645\u0650\u064a\u0646\u064e (\u0662) \u0627\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650 (\u0663) \u0645\u064e\u0627\u0644\u0650\u0643\u0650 \u064a\u064e\u0648\u0652\u0645\u0650 \u0627\u0644\u062f\u0650\u0651\u064a\u0646\u0650 (\u0664) \u0625\u0650\u064a\u064e\u0651\u0627\u0643\u064e \u0646\u064e\u0639\u0652\u0628\u064f\u062f\u064f \u0648\u064e\u0625\u0650\u064a\u064e\u0651\u0627\u0643\u064e \u0646\u064e\u0633\u0652\u062a\u064e\u0639\u0650\u064a\u0646\u064f (\u0665) \u0627\u0647\u0652\u062f\u0650\u0646\u064e\u0627 \u0627\u0644\u0635\u0650\u0651\u0631\u064e\u0627\u0637\u064e \u0627\u0644\u0652\u0645\u064f\u0633\u0652\u062a\u064e\u0642\u0650\u064a\u0645\u064e (\u0666) \u0635\u0650\u0631\u064e\u0627\u0637\u064e \u0627\u0644\u064e\u0651\u0630\u0650\u064a\u0646\u064e \u0623\u064e\u0646\u0652\u0639\u064e\u0645\u0652\u062a\u064e \u0639\u064e\u0644\u064e\u064a\u0652\u0647\u0650\u0645\u0652 \u063a\u064e\u064a\u0652\u0631\u0650 \u0627\u0644\u0652\u0645\u064e\u063a\u0652\u0636\u064f\u0648\u0628\u0650 \u0639\u064e\u0644\u064e\u064a\u0652\u0647\u0650\u0645\u0652 \u0648\u064e\u0644\u064e\u0627 \u0627\u0644\u0636\u064e\u0651\u0627\u0644\u0650\u0651\u064a\u0646\u064e (\u0667)",
          null,
          "In the name of Allah, the Most Merciful, the Most Kind. All praise belongs to Allah, Lord of all the worlds. The Most Merciful, the Most Kind. Master of the Day of Judgement. You alone we worship, and from You alone we seek help. Guide us on the straight path: the path of those You have blessed, not of those who earned anger, nor of those who went astray.",
          null, null),
      new Step(P_RUKU, "Bowing (ruku)",
          "Say Allahu Akbar and bow, hands on the knees and the back straight. Say:",
          "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0631\u064e\u0628\u0650\u0651\u064a\u064e \u0627\u0644\u0652\u0639\u064e\u0638\u0650\u064a\u0645\u0650",
          "Subhana Rabbiyal 'Azeem",
          "Glory be to my Lord, the Most Great", null, "\u00D73"),
      new Step(P_ITIDAL, "Rising",
          "Rise to standing, saying the first line on the way up and the second once standing:",
          "\u0633\u064e\u0645\u0650\u0639\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0644\u0650\u0645\u064e\u0646\u0652 \u062d\u064e\u0645\u0650\u062f\u064e\u0647\u064f\u060c \u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0648\u064e\u0644\u064e\u0643\u064e \u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f",
          "Sami'a Allahu liman hamidah. Rabbana wa lakal hamd",
          "Allah hears whoever praises Him. Our Lord, all praise is Yours.", null, null),
      new Step(P_SUJOOD, "Prostration (sujood)",
          "Say Allahu Akbar and prostrate: forehead and nose, both palms, both knees and the toes touch the ground. Say:",
          "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0631\u064e\u0628\u0650\u0651\u064a\u064e \u0627\u0644\u0652\u0623\u064e\u0639\u0652\u0644\u064e\u0649",
          "Subhana Rabbiyal A'la",
          "Glory be to my Lord, the Most High", null, "\u00D73"),
      new Step(P_JALSA, "Sitting between",
          "Say Allahu Akbar and sit up briefly, then say:",
          "\u0631\u064e\u0628\u0650\u0651 \u0627\u063a\u0652\u0641\u0650\u0631\u0652 \u0644\u0650\u064a",
          "Rabbighfir li", "My Lord, forgive me", null, null),
      new Step(P_SUJOOD, "Second prostration",
          "Say Allahu Akbar and prostrate again in the same way, saying:",
          "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0631\u064e\u0628\u0650\u0651\u064a\u064e \u0627\u0644\u0652\u0623\u064e\u0639\u0652\u0644\u064e\u0649",
          "Subhana Rabbiyal A'la",
          "Glory be to my Lord, the Most High", "This completes one rak'ah.", "\u00D73"),
      new Step(P_STAND_ARMS_DOWN, "Next rak'ah",
          "Say Allahu Akbar and stand up. Repeat from Al-Fatiha. After every second rak'ah, sit for the Tashahhud before standing again.",
          null, null, null,
          "In the 3rd and 4th rak'ah of a fard prayer, Al-Fatiha alone is enough.", null),
      new Step(P_JALSA, "Tashahhud",
          "Sit and recite, raising the right index finger at the testimony:",
          "\u0627\u0644\u062a\u064e\u0651\u062d\u0650\u064a\u064e\u0651\u0627\u062a\u064f \u0644\u0650\u0644\u064e\u0651\u0647\u0650 \u0648\u064e\u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0648\u064e\u0627\u062a\u064f \u0648\u064e\u0627\u0644\u0637\u064e\u0651\u064a\u0650\u0651\u0628\u064e\u0627\u062a\u064f\u060c \u0627\u0644\u0633\u064e\u0651\u0644\u064e\u0627\u0645\u064f \u0639\u064e\u0644\u064e\u064a\u0652\u0643\u064e \u0623\u064e\u064a\u064f\u0651\u0647\u064e\u0627 \u0627\u0644\u0646\u064e\u0651\u0628\u0650\u064a\u064f\u0651 \u0648\u064e\u0631\u064e\u062d\u0652\u0645\u064e\u0629\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0648\u064e\u0628\u064e\u0631\u064e\u0643\u064e\u0627\u062a\u064f\u0647\u064f\u060c \u0627\u0644\u0633\u064e\u0651\u0644\u064e\u0627\u0645\u064f \u0639\u064e\u0644\u064e\u064a\u0652\u0646\u064e\u0627 \u0648\u064e\u0639\u064e\u0644\u064e\u0649 \u0639\u0650\u0628\u064e\u0627\u062f\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0627\u0644\u0635\u064e\u0651\u0627\u0644\u0650\u062d\u0650\u064a\u0646\u064e\u060c \u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u0652 \u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0648\u064e\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u064e\u0651 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064b\u0627 \u0639\u064e\u0628\u0652\u062f\u064f\u0647\u064f \u0648\u064e\u0631\u064e\u0633\u064f\u0648\u0644\u064f\u0647\u064f",
          null,
          "All greetings, prayers and good things are for Allah. Peace be upon you, O Prophet, and the mercy and blessings of Allah. Peace be upon us and upon the righteous servants of Allah. I bear witness that there is no god but Allah, and that Muhammad is His servant and messenger.",
          null, null),
      new Step(P_JALSA, "Blessings on the Prophet",
          "In the final sitting, continue with the Salawat:",
          "\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0635\u064e\u0644\u0650\u0651 \u0639\u064e\u0644\u064e\u0649 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d \u0648\u064e\u0639\u064e\u0644\u064e\u0649 \u0622\u0644\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d\u060c \u0643\u064e\u0645\u064e\u0627 \u0635\u064e\u0644\u064e\u0651\u064a\u0652\u062a\u064e \u0639\u064e\u0644\u064e\u0649 \u0625\u0650\u0628\u0652\u0631\u064e\u0627\u0647\u0650\u064a\u0645\u064e \u0648\u064e\u0639\u064e\u0644\u064e\u0649 \u0622\u0644\u0650 \u0625\u0650\u0628\u0652\u0631\u064e\u0627\u0647\u0650\u064a\u0645\u064e\u060c \u0625\u0650\u0646\u064e\u0651\u0643\u064e \u062d\u064e\u0645\u0650\u064a\u062f\u064c \u0645\u064e\u062c\u0650\u064a\u062f\u064c\u060c \u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0628\u064e\u0627\u0631\u0650\u0643\u0652 \u0639\u064e\u0644\u064e\u0649 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d \u0648\u064e\u0639\u064e\u0644\u064e\u0649 \u0622\u0644\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d\u060c \u0643\u064e\u0645\u064e\u0627 \u0628\u064e\u0627\u0631\u064e\u0643\u0652\u062a\u064e \u0639\u064e\u0644\u064e\u0649 \u0625\u0650\u0628\u0652\u0631\u064e\u0627\u0647\u0650\u064a\u0645\u064e \u0648\u064e\u0639\u064e\u0644\u064e\u0649 \u0622\u0644\u0650 \u0625\u0650\u0628\u0652\u0631\u064e\u0627\u0647\u0650\u064a\u0645\u064e\u060c \u0625\u0650\u0646\u064e\u0651\u0643\u064e \u062d\u064e\u0645\u0650\u064a\u062f\u064c \u0645\u064e\u062c\u0650\u064a\u062f\u064c",
          null,
          "O Allah, send prayers on Muhammad and his family as You did on Ibrahim and his family; You are Praiseworthy, Glorious. O Allah, bless Muhammad and his family as You blessed Ibrahim and his family; You are Praiseworthy, Glorious.",
          null, null),
      new Step(P_SALAM, "Closing salam",
          "Turn the head to the right and say the salam, then to the left and say it again. The prayer is complete.",
          "\u0627\u0644\u0633\u064e\u0651\u0644\u064e\u0627\u0645\u064f \u0639\u064e\u0644\u064e\u064a\u0652\u0643\u064f\u0645\u0652 \u0648\u064e\u0631\u064e\u062d\u0652\u0645\u064e\u0629\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
          "Assalamu 'alaykum wa rahmatullah",
          "Peace and the mercy of Allah be upon you", null, "Right \u00B7 Left"),
      new Step(P_TABLE, "Rak'ahs in each prayer",
          "How many rak'ahs to pray. Sunnah counts are the commonly practised ones; some vary between schools.",
          null, null, null, null, null),
  };

  /** Rak'ah counts per prayer. */
  static final String[][] RAKAHS = {
      // prayer name, three rak'ah counts, note
      {"Fajr",    "2",   "2",        "\u2014", ""},
      {"Dhuhr",   "4",   "4",        "2",       ""},
      {"Asr",     "4*",  "4",        "\u2014", "*optional"},
      {"Maghrib", "\u2014", "3",        "2",       ""},
      {"Isha",    "4*",  "4",        "2",       "+ 3 Witr"},
      {"Jumu'ah", "4",   "2",        "4 or 2",  "replaces Dhuhr on Friday"},
  };
}
