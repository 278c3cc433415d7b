/*
 * Holds four fixed learning sets as static instances (Arabic letters, English letters, and the
 * numbers one to ten in Arabic and in English) and builds the short phrases spoken or shown for
 * them. Each set is an ordered array of Letter entries plus two flags. The arabic flag picks
 * Arabic or English wording in every phrase method. The numbers flag switches the intro and the
 * find prompt to a counting form. Callers pick a set, take a Letter from its array, and pass that
 * same object back into intro, find or indexOf, since matching is by identity.
 */
package ae.lormevo.letters;

/**
 * Letters/Numbers module (pure): the learning content for Arabic and English
 * alphabets plus number words. Each letter carries an emoji picture and a key word.
 */
final class Alphabet {
    /**
     * One learning entry. For English letters the spoken name is the uppercase glyph itself;
     * Arabic letters and number entries leave small empty.
     */
    static final class Letter {
        final String glyph;    // the letter as written
        final String small;    // lowercase (English only)
        final String name;     // spoken name
        final String word;     // key word (Apple, Cat, ...)
        final String pic;      // emoji standing in for the picture
        Letter(String g, String s, String n, String w, String p) {
            glyph = g; small = s; name = n; word = w; pic = p;
        }
    }

    /**
     * Chooses Arabic or English wording in each phrase method and the list separator used by
     * count.
     */
    final boolean arabic;
    /**
     * Switches intro and find to their number form; only NUM_AR and NUM_EN set it.
     */
    final boolean numbers;
    final String key;          // identifier of the set
    /**
     * Order matters: count reads entries from the front, and intro treats a number's position plus
     * one as its value.
     */
    final Letter[] letters;

    /**
     * Letter sets use this constructor, so their numbers flag is false.
     */
    private Alphabet(boolean arabic, String key, Letter[] letters) {
        this(arabic, false, key, letters);
    }

    private Alphabet(boolean arabic, boolean numbers, String key, Letter[] letters) {
        this.arabic = arabic; this.numbers = numbers; this.key = key; this.letters = letters;
    }

    // ---- speech phrasing --------------------------------------------------

    /** The spoken intro when a letter is chosen — localized. */
    String intro(Letter l) {
        // For "three" in NUM_EN indexOf gives 2, so count(3) makes "three! one, two, three.". A
        // Letter from another set falls back to index 0 and counts only the first entry.
        if (numbers) return l.name + "! " + count(indexOf(l) + 1) + ".";
        // English gives the glyph and word, as in "A. Apple!"; Arabic speaks the letter's name
        // followed by its key word.
        return arabic ? l.name + ". " + l.word : l.glyph + ". " + l.word + "!";
    }

    /** The names of the first upTo entries, comma-separated. */
    String count(int upTo) {
        // upTo must not exceed letters.length or the loop indexes past the array; zero or a
        // negative value returns an empty string.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < upTo; i++) {
            // Arabic sets join names with the Arabic comma, English sets with an ASCII comma.
            if (i > 0) s.append(arabic ? "، " : ", ");
            s.append(letters[i].name);
        }
        return s.toString();
    }

    /** The find-the-X prompt. */
    String find(Letter t) {
        // Numbers are asked for by name in both languages; letters are asked for by glyph in
        // English but by spoken name in Arabic.
        if (numbers) return arabic ? "أين الرقم " + t.name + "؟" : "Find " + t.name + "!";
        return arabic ? "أين حرف " + t.name + "؟" : "Find " + t.glyph + "!";
    }

    /** Index of a letter in this set, or 0 if it is not in it. */
    int indexOf(Letter l) {
        // Comparison is by reference, so a new Letter with equal fields does not match and returns
        // 0.
        for (int i = 0; i < letters.length; i++) if (letters[i] == l) return i;
        return 0;
    }

    String title() {
        // Returns an English title whatever the language of the set.
        return numbers ? "Numbers" : "Letters";
    }

    String tryAgain() { return arabic ? "حاول مرة أخرى" : "Try again!"; }

    String cheer(int i) {
        String[] en = {"Yay!", "Great job!", "Well done!", "Super!", "You did it!"};
        String[] ar = {"أحسنت!", "رائع!", "ممتاز!", "شاطر!", "برافو!"};
        // Any int wraps onto the five cheers. For example, i = 7 gives 7 % 5 = 2, so the English
        // set returns "Well done!".
        return arabic ? ar[Math.abs(i) % ar.length] : en[Math.abs(i) % en.length];
    }

    String bigCheer() {
        return arabic ? "أحسنت! أنت بطل!" : "Amazing! You are a star!";
    }

    String langName() {
        return arabic ? "العربية" : "English";
    }

    // ---- the sets ----------------------------------------------------------

    private static Letter numberLetter(String glyph, String name, String word, String pic) {
        // In the English set name and word differ only in case.
        return new Letter(glyph, "", name, word, pic);
    }

    private static Letter latinLetter(String upper, String lower, String word, String pic) {
        // The uppercase form is passed twice, as glyph and as spoken name.
        return new Letter(upper, lower, upper, word, pic);
    }

    private static Letter arabicLetter(String glyph, String spoken, String word, String pic) {
        return new Letter(glyph, "", spoken, word, pic);
    }

    /**
     * Both number sets hold ten entries with the same picture at each position; the Arabic set
     * uses Arabic-Indic digits as glyphs.
     */
    static final Alphabet NUM_AR = new Alphabet(true, true, "num_ar",
        new Letter[] {
            numberLetter("١", "واحد", "واحد", "🍎"),
            numberLetter("٢", "اثنان", "اثنان", "🐟"),
            numberLetter("٣", "ثلاثة", "ثلاثة", "🎈"),
            numberLetter("٤", "أربعة", "أربعة", "🐞"),
            numberLetter("٥", "خمسة", "خمسة", "⭐"),
            numberLetter("٦", "ستة", "ستة", "🍓"),
            numberLetter("٧", "سبعة", "سبعة", "🦋"),
            numberLetter("٨", "ثمانية", "ثمانية", "🐥"),
            numberLetter("٩", "تسعة", "تسعة", "🌸"),
            numberLetter("١٠", "عشرة", "عشرة", "🍪")
        });

    static final Alphabet NUM_EN = new Alphabet(false, true, "num_en",
        new Letter[] {
            numberLetter("1", "one", "One", "🍎"),
            numberLetter("2", "two", "Two", "🐟"),
            numberLetter("3", "three", "Three", "🎈"),
            numberLetter("4", "four", "Four", "🐞"),
            numberLetter("5", "five", "Five", "⭐"),
            numberLetter("6", "six", "Six", "🍓"),
            numberLetter("7", "seven", "Seven", "🦋"),
            numberLetter("8", "eight", "Eight", "🐥"),
            numberLetter("9", "nine", "Nine", "🌸"),
            numberLetter("10", "ten", "Ten", "🍪")
        });

    static final Alphabet AR = new Alphabet(true, "ar",
        new Letter[] {
            arabicLetter("ا", "ألف", "أرنب", "🐰"),
            arabicLetter("ب", "باء", "بطة", "🦆"),
            arabicLetter("ت", "تاء", "تفاحة", "🍎"),
            arabicLetter("ث", "ثاء", "ثعلب", "🦊"),
            arabicLetter("ج", "جيم", "جمل", "🐫"),
            arabicLetter("ح", "حاء", "حصان", "🐴"),
            arabicLetter("خ", "خاء", "خروف", "🐑"),
            arabicLetter("د", "دال", "دب", "🐻"),
            arabicLetter("ذ", "ذال", "ذرة", "🌽"),
            arabicLetter("ر", "راء", "رز", "🍚"),
            arabicLetter("ز", "زاي", "زرافة", "🦒"),
            arabicLetter("س", "سين", "سمكة", "🐟"),
            arabicLetter("ش", "شين", "شمس", "☀️"),
            arabicLetter("ص", "صاد", "صقر", "🦅"),
            arabicLetter("ض", "ضاد", "ضفدع", "🐸"),
            arabicLetter("ط", "طاء", "طائرة", "✈️"),
            arabicLetter("ظ", "ظاء", "ظرف", "✉️"),
            arabicLetter("ع", "عين", "عنب", "🍇"),
            arabicLetter("غ", "غين", "غيمة", "☁️"),
            arabicLetter("ف", "فاء", "فيل", "🐘"),
            arabicLetter("ق", "قاف", "قطة", "🐱"),
            arabicLetter("ك", "كاف", "كلب", "🐶"),
            arabicLetter("ل", "لام", "ليمون", "🍋"),
            arabicLetter("م", "ميم", "موز", "🍌"),
            arabicLetter("ن", "نون", "نحلة", "🐝"),
            arabicLetter("ه", "هاء", "هدية", "🎁"),
            arabicLetter("و", "واو", "وردة", "🌹"),
            arabicLetter("ي", "ياء", "يد", "✋")
        });

    static final Alphabet EN = new Alphabet(false, "en",
        new Letter[] {
            latinLetter("A", "a", "Apple", "🍎"),
            latinLetter("B", "b", "Bear", "🐻"),
            latinLetter("C", "c", "Cat", "🐱"),
            latinLetter("D", "d", "Dog", "🐶"),
            latinLetter("E", "e", "Egg", "🥚"),
            latinLetter("F", "f", "Fish", "🐟"),
            latinLetter("G", "g", "Grapes", "🍇"),
            latinLetter("H", "h", "House", "🏠"),
            latinLetter("I", "i", "Ice cream", "🍦"),
            latinLetter("J", "j", "Juice", "🧃"),
            latinLetter("K", "k", "Kite", "🪁"),
            latinLetter("L", "l", "Lion", "🦁"),
            latinLetter("M", "m", "Moon", "🌙"),
            latinLetter("N", "n", "Nose", "👃"),
            latinLetter("O", "o", "Orange", "🍊"),
            latinLetter("P", "p", "Penguin", "🐧"),
            latinLetter("Q", "q", "Queen", "👸"),
            latinLetter("R", "r", "Rabbit", "🐰"),
            latinLetter("S", "s", "Sun", "☀️"),
            latinLetter("T", "t", "Tiger", "🐯"),
            latinLetter("U", "u", "Umbrella", "☂️"),
            latinLetter("V", "v", "Violin", "🎻"),
            latinLetter("W", "w", "Whale", "🐳"),
            latinLetter("X", "x", "Fox", "🦊"),
            latinLetter("Y", "y", "Yo-yo", "🪀"),
            latinLetter("Z", "z", "Zebra", "🦓")
        });
}
