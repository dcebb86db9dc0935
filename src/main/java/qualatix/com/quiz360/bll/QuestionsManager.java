/*
 * Picks quiz questions from a per-language SQLite table, restores their stored question and answer
 * text to readable form, and publishes the results in list fields on ApplicationData. Each load
 * method maps the "lang" preference to a table name and builds a UNION query whose per-level row
 * counts come from one of the count helpers. It runs the query with a reset-and-retry fallback,
 * maps each row to a QuestionData and passes the list through decryptQuestions. A subclass
 * supplies onDatabaseError and onLoadFinished, and the AsyncTask inner classes run the loads off
 * the main thread, one of them starting a chain of three loads. The static tableName set by the
 * most recent load is the table that incrementAskedCount writes to.
 */
package qualatix.com.quiz360.bll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.google.gson.Gson;

import biz.source_code.base64Coder.Base64Coder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.game.NativeLoader;
import app.game.PreferenceHelper;

import app.questions.QuestionDatabase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import qualatix.com.quiz360.model.QuestionData;

/**
 * Abstract so that the caller can react to the two callbacks. The inner AsyncTask classes are
 * non-static, so they can call those callbacks and the start methods on the owning instance.
 */
public abstract class QuestionsManager {
    /**
     * Shared by all instances and written by every load method. incrementAskedCount reads it, so
     * it holds whichever table the most recent load chose, and it is null until a load has run.
     */
    private static String tableName;
    private static List<String> pendingIds = new ArrayList<>();

    // Number of questions to pick from each level, indexed by level - 1
    private static int[] failStageCounts(int stage, int perfectCountForStage, int userStage, int fail) {
        // The effective stage is userStage, unless perfectCountBonus returns 0 or more, in which
        // case its result replaces userStage before the ladder below is read.
        int[] levelNums;
        // perfectCountBonus takes this method's perfectCountForStage, userStage and fail in that
        // order. Its -1 result means "keep userStage".
        int computedFailCount = perfectCountBonus(perfectCountForStage, userStage, fail);
        if (computedFailCount > -1) userStage = computedFailCount;
        // The branches are tested top to bottom and the first match wins. For example, stage 5
        // gives {8,3,1}, which is 8 level-1, 3 level-2 and 1 level-3 questions, 12 in all. Stages
        // 0 and 1 give 11 level-1 questions only.
        if (userStage == 0) {
            levelNums = new int[]{11};
        } else if (userStage == 1) {
            levelNums = new int[]{11};
        } else if (userStage == 2) {
            levelNums = new int[]{11, 1};
        } else if (userStage == 3) {
            levelNums = new int[]{10, 2};
        } else if (userStage == 4) {
            levelNums = new int[]{9, 2, 1};
        } else if (userStage == 5) {
            levelNums = new int[]{8, 3, 1};
        } else if (userStage == 6) {
            levelNums = new int[]{7, 3, 2};
        } else if (userStage == 7) {
            levelNums = new int[]{6, 3, 3};
        } else if (userStage == 8) {
            levelNums = new int[]{4, 3, 2, 2, 1};
        } else if (userStage == 9) {
            levelNums = new int[]{2, 3, 3, 3, 1};
        } else if (userStage % 10 == 0) {
            levelNums = new int[]{2, 2, 2, 2, 2, 2, 2, 1};
        } else if (userStage >= 4 && userStage <= 7) {
            levelNums = new int[]{6, 3, 2, 1};
        } else if (userStage >= 8 && userStage <= 12) {
            levelNums = new int[]{2, 3, 3, 3, 1};
        } else if (userStage >= 13 && userStage <= 17) {
            levelNums = new int[]{1, 2, 3, 3, 2, 1};
        } else if (userStage >= 18 && userStage <= 23) {
            levelNums = new int[]{1, 1, 2, 3, 2, 2, 1};
        } else if (userStage >= 24 && userStage <= 29) {
            levelNums = new int[]{1, 2, 2, 2, 2, 2, 1, 1};
        } else if (userStage >= 30 && userStage <= 35) {
            levelNums = new int[]{1, 1, 1, 2, 2, 2, 2, 2};
        } else if (userStage >= 36 && userStage <= 41) {
            levelNums = new int[]{1, 1, 1, 2, 2, 2, 2, 2};
        } else if (userStage >= 40 && userStage <= 48) {
            levelNums = new int[]{1, 1, 1, 2, 2, 2, 3, 2};
        } else if (userStage >= 49 && userStage <= 70) {
            levelNums = new int[]{1, 1, 1, 3, 2, 2, 2, 2};
        } else if (userStage > 70) {
            levelNums = new int[]{1, 1, 1, 2, 3, 2, 2, 2};
        } else
            levelNums = new int[]{1, 1, 1, 2, 2, 2, 2, 1};
        // The array length sets how many levels the caller queries, from 1 for the lowest stages
        // up to 8. The caller also uses that length to decide where its one extra question is
        // added.
        return levelNums;
    }

    /**
     * Returns a replacement stage for failStageCounts, or -1 for none. The perfect-count branches
     * run only while perfectStageCount is positive; otherwise a positive fail value uses the
     * remote multiplier. For example, stage 6 with a count of 1 gives 4, and with a count of 3
     * gives 3.
     */
    private static int perfectCountBonus(int perfectStageCount, int stage, int fail) {
        try {
            // The multiplier is read on every call and cast from long to int. Any exception from
            // Remote Config or later code is recorded and ends in the -1 return.
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            int perfect_count_multiplier = (int) remoteConfig.getLong("perfect_count_multiplier");

            // The inner "perfectStageCount > 0" test repeats this condition, so every stage from 3
            // down returns 0 here, which maps to the 11-question single-level set.
            if (perfectStageCount > 0) {
                if (stage <= 3 && perfectStageCount > 0) {
                    return 0;
                } else if (stage == 4 || stage == 5) {
                    if (perfectStageCount == 1) return 3;
                    else if (perfectStageCount > 1) return 2;
                } else if (stage == 6 || stage == 7) {
                    if (perfectStageCount == 1) return 4;
                    else if (perfectStageCount > 1) return 3;
                } else if (stage >= 8 && stage <= 12) {
                    if (perfectStageCount == 1) return 5;
                    else if (perfectStageCount > 1) return 3;
                } else if (stage >= 13 && stage <= 17) {
                    // The 13 to 17 band needs at least two perfect counts, so a count of 1 falls
                    // out of the chain and yields -1.
                    if (perfectStageCount == 2) return 9;
                    else if (perfectStageCount > 2) return 7;
                } else if (stage >= 18 && stage <= 20) {
                    if (perfectStageCount > 2) return 14;
                } else if (stage >= 21 && stage <= 24) {
                    if (perfectStageCount > 3) return 16;
                } else if (stage >= 25 && stage <= 30) {
                    if (perfectStageCount > 3) return 22;
                } else if (stage > 30) {
                    // Beyond stage 30 the stage drops by ten once the count reaches 4. For
                    // example, 35 becomes 25, which failStageCounts maps to {1,2,2,2,2,2,1,1},
                    // while counts 1 to 3 give -1.
                    if (perfectStageCount >= 4) return stage - 10;
                }
            } else if (fail > 0) {
                // For example, stage 5 with fail 2 and a multiplier of 3 gives 11, which selects
                // the 8 to 12 set {2,3,3,3,1}. A multiplier of 0 leaves the stage unchanged.
                return stage + (fail * perfect_count_multiplier);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Reached when no branch returns, including stage and count pairs that match no inner
        // case, zero for both counts, or a caught exception.
        return -1;
    }

    /**
     * Returns the same eight per-level counts on every call, 37 questions in total. Its arguments
     * do not change the result.
     */
    private static int[] stageLevelCounts(int stage, int userStage) {
        int[] levels = new int[]{5, 6, 6, 5, 4, 4, 4, 3};
        return levels;
    }

    /**
     * Returns a fixed 17-question split over eight levels, five from level 1 and one or two from
     * each higher level, whatever arguments are passed.
     */
    private static int[] userStageCounts(int stage, int userStage) {
        int[] levelNums = new int[]{5, 2, 2, 2, 2, 2, 1, 1};
        return levelNums;
    }

    /**
     * Flips the case of ASCII letters byte by byte and leaves every other byte alone, so "aB1"
     * becomes "Ab1". Bytes of multi-byte characters are negative as Java bytes, never fall in the
     * letter ranges, and pass through unchanged.
     */
    private static String swapCase(String word) {
        // Uses the platform default charset both here and in the String constructor below, so
        // round-tripping non-ASCII text depends on that charset.
        byte[] bytes = word.getBytes();

        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];

            // 65 to 90 are 'A' to 'Z' and 97 to 122 are 'a' to 'z'. Each letter is shifted into
            // the other range at the same offset.
            if (b >= 65 && b <= 90) {
                bytes[i] = (byte)(b - 65 + 'a');
            } else if (b >= 97 && b <= 122) {
                bytes[i] = (byte)(b - 97 + 'A');
            }
        }

        return new String(bytes);
    }

    // Returns true when the question and its answers look encrypted and have to be decrypted
    private static boolean isPlainQuestion(QuestionData question, String lang) {
        // The pattern is anchored with ^ and $, so find() acts as a whole-string match. It
        // requires at least one 4-character group, so an empty string never matches. A null
        // question or language throws inside the try and ends in the true branch below.
        try {
            // Regular expression pattern to match Base64-encoded strings
            Pattern base64Pattern = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|" +
                    "[A-Za-z0-9+/]{2}" + "==)$");

            // Japanese and Hindi questions always go through decryption
            if (lang.equals("ja") || lang.equals("hi")) {
                return true;
            }
            // Check if question is Base64-encoded
            boolean isBase64EncodedQuestion = base64Pattern.matcher(question.getQuestion()).find();
            // Check if any of the answers is not Base64-encoded or the question text cannot be Base64
            boolean isAnyAnswerNotBase64Encoded = (question.getAnswer1() != null && !question.getAnswer1().isEmpty() && !base64Pattern.matcher(question.getAnswer1()).find()) ||
                    (question.getAnswer2() != null && !question.getAnswer2().isEmpty() && !base64Pattern.matcher(question.getAnswer2()).find()) ||
                    (question.getAnswer3() != null && !question.getAnswer3().isEmpty() && !base64Pattern.matcher(question.getAnswer3()).find()) ||
                    (question.getAnswer4() != null && !question.getAnswer4().isEmpty() && !base64Pattern.matcher(question.getAnswer4()).find()) ||
                    (question.getQuestion().trim().indexOf(" ") > 0) ||
                    (question.getQuestion().trim().indexOf(" ") < 0 && question.getQuestion().trim().length() % 4 > 0);
            // True only when the question fully matches the pattern, contains no space, and every
            // non-empty answer matches too. For example, "Who wrote it?" has spaces and gives
            // false, and so does any question whose answer is "Paris", because five characters
            // cannot match the pattern.
            return isBase64EncodedQuestion && !isAnyAnswerNotBase64Encoded;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // On any error the question is treated as encoded, so decryptQuestions still attempts
            // it and records a failure there if decoding fails.
            return true;
        }
    }

    /**
     * Maps twelve language codes to their tables, and any other code, including an unknown one,
     * falls back to the English table. It throws on a null lang.
     */
    private static String tableNameFor(String lang) {
        return lang.equals("he") ? "questions_he_360" :
                lang.equals("it") ? "questions_it_360" :
                        lang.equals("es") ? "questions_es_360" :
                                lang.equals("pt") ? "questions_pt_360" :
                                        lang.equals("fr") ? "questions_fr_360" :
                                                lang.equals("de") ? "questions_de_360" :
                                                        lang.equals("ru") ? "questions_ru_360" :
                                                                lang.equals("ja") ? "questions_ja_360" :
                                                                        lang.equals("hi") ? "questions_hi_360" :
                                                                                lang.equals("ko") ? "questions_ko_360" :
                                                                                        lang.equals("nl") ? "questions_nl_360" :
                                                                                                lang.equals("sv") ? "questions_sv_360" :
                                                                                                        "questions_en_360";
    }

    /**
     * For each level 1 to 8, takes the highest asked_count among question_type 1 rows and sets
     * every other row of that level to one below it. This narrows the gap between the most-asked
     * and the rest without touching the top rows. All errors are recorded and swallowed.
     */
    public static void decrementAskedCounts(final Context context) {
        try {
            PreferenceHelper pref = new PreferenceHelper(context);
            String lang = pref.getString("lang");
            final String tbl = tableNameFor(lang);
            // read MAX asked_count per level and set asked_count to max - 1
            // on the rows of that level whose asked_count is not equal to max

            QuestionDatabase database = QuestionDatabase.getInstance(context);
            // If the first initialize fails, the database is reset and initialized once more. A
            // second failure is only recorded, and the method still tries to open the database
            // below.
            try {
                database.initialize();
            } catch (Exception e) {
                database.resetDatabase();
                try {
                    database.initialize();
                } catch (IOException ie) {
                    FirebaseCrashlytics.getInstance().recordException(ie);
                } catch (Exception ee) {
                    FirebaseCrashlytics.getInstance().recordException(ee);
                }
            }
            try {
                SQLiteDatabase sql = database.openReadWriteDatabase();

                // Levels are hard-coded as 1 to 8, matching the eight-entry count arrays used by
                // the load methods.
                for (int level = 1; level <= 8; level++) {
                    // The level number is concatenated into the SQL text. The table name here is
                    // built directly from lang, while the update below writes to the table that
                    // tableNameFor chose.
                    Cursor maxCursor = sql.rawQuery("select max(asked_count) from questions_" + lang + "_360 where question_type=1 and level=" + level, null);
                    maxCursor.moveToFirst();
                    int max = maxCursor.getInt(0);
                    // A maximum of 0 or 1 leaves the level unchanged, because lowering to max - 1
                    // would give 0 or less.
                    if (max > 1) {
                        ContentValues cv = new ContentValues();
                        cv.put("asked_count", max - 1);
                        // The update is not limited to question_type 1. For example, if level 3
                        // has a max of 5, every level-3 row whose count is not 5 is set to 4,
                        // including rows that were at 0.
                        sql.update(tbl, cv, "level = ? and asked_count <> ?", new String[]{String.valueOf(level), String.valueOf(max)});
                    }
                }

            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Decrypts in place each question that isPlainQuestion flags: it Base64-decodes the question
     * and each answer, then AES/CBC-decrypts them, each with its own key. A failure on one
     * question is recorded and the loop moves on, so that question may be left partly decrypted.
     */
    private static void decryptQuestions(List<QuestionData> questions, String lang) {
        try {
            // The five secrets are cached in ApplicationData. They are fetched from the native
            // methods only while any of them is still empty, and the native library is loaded
            // first because those methods need it.
            if (ApplicationData.questionSecret.equals("") || ApplicationData.answer1Secret.equals("") || ApplicationData.answer2Secret.equals("") ||
                    ApplicationData.answer3Secret.equals("") || ApplicationData.answer4Secret.equals("")) {
                NativeLoader.loadNativeLibrary();

                ApplicationData.questionSecret = getX1();
                ApplicationData.answer1Secret = getX2();
                ApplicationData.answer2Secret = getX3();
                ApplicationData.answer3Secret = getX4();
                ApplicationData.answer4Secret = getX5();
            }
            // Each key is the case-swapped secret in the platform default encoding. SecretKeySpec
            // uses the bytes as given, so the key length AES accepts depends on the secret's
            // length.
            byte[] qlKey = swapCase(ApplicationData.questionSecret).getBytes();
            "pP5eef@#ddxc980!".getBytes();
            byte[] q1Key = swapCase(ApplicationData.answer1Secret).getBytes();
            // The IV is derived once from a fixed literal by swapCase, and the same IV is used for
            // the question and all four answers.
            byte[] iv = swapCase("Pp5$FDC@#DDC980!").getBytes();
            "pP5$dddd@#ddc980!".getBytes();
            byte[] a2w = swapCase(ApplicationData.answer2Secret).getBytes();
            "pP5$dddd@#ddc980!".getBytes();
            byte[] a3w = swapCase(ApplicationData.answer3Secret).getBytes();
            "pP5$dddd@#ddc980!".getBytes();
            byte[] a4w = swapCase(ApplicationData.answer4Secret).getBytes();
            SecretKeySpec questionKey = new SecretKeySpec(qlKey, "AES/CBC/PKCS7Padding");
            SecretKeySpec answer1Key = new SecretKeySpec(q1Key, "AES/CBC/PKCS7Padding");
            SecretKeySpec answer2Key = new SecretKeySpec(a2w, "AES/CBC/PKCS7Padding");
            SecretKeySpec answer3Key = new SecretKeySpec(a3w, "AES/CBC/PKCS7Padding");
            SecretKeySpec answer4Key = new SecretKeySpec(a4w, "AES/CBC/PKCS7Padding");
            // One Cipher instance is reused for every field of every question. Each field re-inits
            // it with its own key before doFinal, so no state carries over between fields.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            for (int j = 0; j < questions.size(); j++) {
                // The per-question try keeps one bad row from stopping the rest. The outer try
                // only catches failures in the key setup.
                try {
                    QuestionData question = questions.get(j);
                    // Questions that look like plain text are left exactly as loaded.
                    if (isPlainQuestion(question, lang)) {
                        byte[] qb = Base64Coder.decode(question.getQuestion());

                        byte[] a1b = Base64Coder.decode(question.getAnswer1());
                        // Null answers 2 to 4 become "" so they decode to an empty array and are
                        // skipped below. Answer 1 gets no such handling, so a null answer 1 makes
                        // the decode throw and the question is skipped.
                        if (question.getAnswer2() == null) {
                            question.setAnswer2("");
                        }
                        byte[] a2b = Base64Coder.decode(question.getAnswer2());
                        if (question.getAnswer3() == null) {
                            question.setAnswer3("");
                        }
                        byte[] a3b = Base64Coder.decode(question.getAnswer3());
                        if (question.getAnswer4() == null) {
                            question.setAnswer4("");
                        }
                        byte[] a4b = Base64Coder.decode(question.getAnswer4());

                        // A fresh IvParameterSpec is built for each init. The question text is
                        // always decrypted once the question passes the check above.
                        cipher.init(Cipher.DECRYPT_MODE, questionKey, new IvParameterSpec(iv));
                        byte[] dq = cipher.doFinal(qb);
                        // Decrypted bytes become a String in the platform default charset, and the
                        // same happens for each answer.
                        question.setQuestion(new String(dq));

                        cipher.init(Cipher.DECRYPT_MODE, answer1Key, new IvParameterSpec(iv));
                        byte[] da1 = cipher.doFinal(a1b);
                        question.setAnswer1(new String(da1));

                        // An empty answer, such as a two-answer question whose answer 3 and 4 were
                        // null, stays as "" and is not passed to the cipher.
                        if (a2b != null && a2b.length > 0) {
                            cipher.init(Cipher.DECRYPT_MODE, answer2Key, new IvParameterSpec(iv));
                            byte[] da2 = cipher.doFinal(a2b);
                            question.setAnswer2(new String(da2));
                        }

                        if (a3b != null && a3b.length > 0) {
                            cipher.init(Cipher.DECRYPT_MODE, answer3Key, new IvParameterSpec(iv));
                            byte[] da3 = cipher.doFinal(a3b);

                            question.setAnswer3(new String(da3));
                        }
                        if (a4b != null && a4b.length > 0) {
                            cipher.init(Cipher.DECRYPT_MODE, answer4Key, new IvParameterSpec(iv));
                            byte[] da4 = cipher.doFinal(a4b);
                            question.setAnswer4(new String(da4));
                        }
                    }
                } catch (Exception e) {
                    // Decrypted fields already written to the question stay set, so a failure on
                    // answer 3, for example, leaves the question and answers 1 and 2 decrypted.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Starts a chain on the AsyncTask executor: loadCategoryQuestions runs first, then
     * loadLevelQuestions, then loadCategoryOrdered. onLoadFinished is called after each of the
     * three stages. The context, difficulty and stage are passed unchanged to every step.
     */
    public void startRandomTask(Context context, String userDifficulty, int userReachedStage) {
        RandomQuestionsTask moveToRandom = new RandomQuestionsTask(context, userDifficulty, userReachedStage);
        moveToRandom.execute();
    }

    /**
     * Runs loadLevelQuestions in the background, then starts the loadCategoryOrdered task when it
     * finishes.
     */
    public void startLevelTask(Context context, String userDifficulty, int userReachedStage) {
        LevelQuestionsTask moveToLevel = new LevelQuestionsTask(context, userDifficulty, userReachedStage);
        moveToLevel.execute();
    }

    /**
     * Runs loadRandomQuestions on its own. It is not part of the three-stage chain.
     */
    public void startFetchTask(Context context, String userDifficulty, int userReachedStage) {
        FetchQuestionsTask moveToFetch = new FetchQuestionsTask(context, userDifficulty, userReachedStage);
        moveToFetch.execute();
    }

    /**
     * Runs loadCategoryOrdered, the last stage of the chain, which triggers no further task.
     */
    public void startCategoryTask(Context context, String userDifficulty, int userReachedStage) {
        CategoryOrderedTask moveToCategory = new CategoryOrderedTask(context, userDifficulty, userReachedStage);
        moveToCategory.execute();
    }

    /**
     * Passes straight through to incrementAskedCount.
     */
    public static void updateAskedCount(int askedCount, int id, Context context) {
        incrementAskedCount(askedCount, id, context);
    }

    /**
     * Writes askedCount + 1 to the row with the given id. It uses the caller's count rather than
     * reading the stored one, so two calls with the same askedCount leave the row at the same
     * value.
     */
    public static void incrementAskedCount(final int askedCount, final int id, final Context context) {
        QuestionDatabase database = QuestionDatabase.getInstance(context);
        try {
            database.initialize();
        } catch (Exception e) {
            database.resetDatabase();
            // Only an IOException from the second initialize is caught here. Any other exception
            // from that retry leaves the method.
            try {
                database.initialize();
            } catch (IOException ie) {
                FirebaseCrashlytics.getInstance().recordException(ie);
            }
        }
        try {
            SQLiteDatabase sql = database.openReadWriteDatabase();
            ContentValues cv = new ContentValues();
            // For example, a question loaded with asked_count 2 is stored as 3.
            cv.put("asked_count", (askedCount + 1));
            // The static tableName must already have been set by a load method in this process;
            // otherwise the table argument is null and the update fails in the catch below.
            sql.update(tableName, cv, "id=" + id, null);
        } catch (SQLException ex) {
            // Errors from opening or updating are swallowed here without being recorded.
            ex.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * The difficulty argument is a comma-separated id list placed verbatim inside "in (...)", such
     * as "3,17,42". Returns the matching questions decrypted, with no ORDER BY, so SQLite decides
     * the order. Returns null after any failure.
     */
    public List<QuestionData> loadQuestionsByIds(final Context context, final String difficulty) {
        try {
            PreferenceHelper pref = new PreferenceHelper(context);
            String lang = pref.getString("lang");
            // Sets the shared static tableName, so calling this method also changes the table that
            // incrementAskedCount writes to.
            if (pref.getString("lang").equals("he")) {
                tableName = "questions_he_360";
            } else if (pref.getString("lang").equals("it")) {
                tableName = "questions_it_360";
            } else if (pref.getString("lang").equals("es")) {
                tableName = "questions_es_360";
            } else if (pref.getString("lang").equals("pt")) {
                tableName = "questions_pt_360";
            } else if (pref.getString("lang").equals("fr")) {
                tableName = "questions_fr_360";
            } else if (pref.getString("lang").equals("de")) {
                tableName = "questions_de_360";
            } else if (pref.getString("lang").equals("ru")) {
                tableName = "questions_ru_360";
            } else if (pref.getString("lang").equals("ja")) {
                tableName = "questions_ja_360";
            } else if (pref.getString("lang").equals("hi")) {
                tableName = "questions_hi_360";
            } else if (pref.getString("lang").equals("ko")) {
                tableName = "questions_ko_360";
            } else if (pref.getString("lang").equals("nl")) {
                tableName = "questions_nl_360";
            } else if (pref.getString("lang").equals("sv")) {
                tableName = "questions_sv_360";
            } else {
                tableName = "questions_en_360";
            }

            QuestionDatabase database = QuestionDatabase.getInstance(context);
            // Column order here fixes the cursor indexes read below: 0 is id, 6 is level, 8 is
            // category, 9 is type, 12 is asked_count, and so on. Index 7, correct, is selected but
            // not mapped.
            String query = "select id,question,ans1,ans2,ans3,ans4,level,correct,category,question_type,question_image,info,asked_count,is_user_correct,wikilink,youtube from " + tableName + " where id in  (" + difficulty + ")";
            // If the second initialize throws, the error goes to the outer catches. An IOException
            // there triggers onDatabaseError.
            try {
                database.initialize();
            } catch (Exception e) {
                database.resetDatabase();
                database.initialize();
            }
            // sql stays null when opening fails. rawQuery below then throws a
            // NullPointerException, which the generic catch treats like a query error and handles
            // by resetting and reopening.
            SQLiteDatabase sql = null;
            try {
                sql = database.openReadWriteDatabase();
            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Cursor cursor = null;
            // The query is tried once more after a close and reset. A second failure reaches the
            // outer catch, and the method returns null.
            try {
                cursor = sql.rawQuery(query.toString(), null);
            } catch (SQLiteException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            }
            // A fresh list is returned on each call; this method writes nothing into
            // ApplicationData.
            ArrayList<QuestionData> all = new ArrayList<QuestionData>();
            QuestionData question;
            while (cursor.moveToNext()) {
                question = new QuestionData();
                // Every row is mapped by index, in the same way as in the other load methods.
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer1(cursor.getString(2));
                question.setAnswer2(cursor.getString(3));
                question.setAnswer3(cursor.getString(4));
                question.setAnswer4(cursor.getString(5));
                question.setLevel(cursor.getInt(6));
                question.setQuestionType(cursor.getInt(9));
                // Only questions whose type is not 1 get an image path; type 1 questions keep
                // whatever default QuestionData has.
                if (question.getQuestionType() != 1) {
                    question.setImage(cursor.getString(10));
                }
                question.setCategory(cursor.getString(8));
                question.setInfo(cursor.getString(11));
                question.setAskedCount(cursor.getInt(12));
                question.setIsUserCorrect(cursor.getInt(13));
                question.setWikipedia(cursor.getString(14));
                question.setYoutube(cursor.getString(15));

                all.add(question);
            }
            // Decryption happens before the cursor is closed and changes the list entries in
            // place.
            decryptQuestions(all, lang);
            try {
                cursor.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return all;
        } catch (IOException e) {
            // Called on the thread that runs this method, which for the task-driven loads is the
            // AsyncTask worker, not the main thread.
            onDatabaseError();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Callers must handle null as well as an empty list.
            return null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Fills ApplicationData.skippedQuestions with up to 37 question_type 1 questions over levels 1
     * to 8, following stageLevelCounts, in random order. Failures are logged, and the list keeps
     * whatever was added before them.
     */
    public void loadRandomQuestions(final Context context, final String userDifficulty, final int userReachedStage) {
        try {
            PreferenceHelper pref = new PreferenceHelper(context);
            // The language preference is read again for each comparison. Each load method sets the
            // shared tableName in the same way.
            if (pref.getString("lang").equals("he")) {
                tableName = "questions_he_360";
            } else if (pref.getString("lang").equals("it")) {
                tableName = "questions_it_360";
            } else if (pref.getString("lang").equals("es")) {
                tableName = "questions_es_360";
            } else if (pref.getString("lang").equals("pt")) {
                tableName = "questions_pt_360";
            } else if (pref.getString("lang").equals("fr")) {
                tableName = "questions_fr_360";
            } else if (pref.getString("lang").equals("de")) {
                tableName = "questions_de_360";
            } else if (pref.getString("lang").equals("ru")) {
                tableName = "questions_ru_360";
            } else if (pref.getString("lang").equals("ja")) {
                tableName = "questions_ja_360";
            } else if (pref.getString("lang").equals("hi")) {
                tableName = "questions_hi_360";
            } else if (pref.getString("lang").equals("ko")) {
                tableName = "questions_ko_360";
            } else if (pref.getString("lang").equals("nl")) {
                tableName = "questions_nl_360";
            } else if (pref.getString("lang").equals("sv")) {
                tableName = "questions_sv_360";
            } else {
                tableName = "questions_en_360";
            }

            QuestionDatabase database = QuestionDatabase.getInstance(context);
            StringBuilder query = new StringBuilder();
            // Rows match when their target is "all" or, if set, the user's country code.
            String countryCode = pref.getString("country_code");
            // An empty code gives 'all'; a code of de gives 'all','de'. The code is quoted
            // straight into the SQL.
            countryCode = countryCode.isEmpty() ? "'" + "all" + "'" : "'" + "all" + "','" + countryCode + "'";
            // Always the 37-question split, so levels 1 to 8 contribute up to 5, 6, 6, 5, 4, 4, 4
            // and 3 rows. A level with fewer rows just gives fewer.
            int[] levels = stageLevelCounts(userReachedStage, pref.getInt("user_stage"));
            query.append("select * from (");
            // Each level becomes a limited random subquery, joined by UNION. UNION also drops
            // identical rows, although subqueries on different levels cannot repeat a row.
            for (int l = 1; l <= levels.length; l++) {
                query.append("select * from (select id,question,ans1,ans2,ans3,ans4,level,correct,category,question_type,question_image,info,asked_count,is_user_correct,wikilink,youtube from " + tableName + " where level=" + l + " and target in (" + countryCode + ") and question_type == 1");
                query.append(" order by RANDOM() limit " + levels[l - 1] + ")");
                if (l < levels.length) {
                    query.append(" union ");
                }
            }
            // The outer RANDOM ordering shuffles across levels, so the list is not grouped by
            // level.
            query.append(") order by RANDOM()");
            try {
                database.initialize();
            } catch (Exception e) {
                database.resetDatabase();
                database.initialize();
            }
            SQLiteDatabase sql = null;
            try {
                sql = database.openReadWriteDatabase();
            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery(query.toString(), null);
            } catch (SQLiteException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            }
            QuestionData question;
            try {
                // Clearing keeps the existing list object, so any holder of it sees it emptied
                // before the refill. It is replaced by a new object after deduplication below.
                if (ApplicationData.skippedQuestions != null) ApplicationData.skippedQuestions.clear();
                else ApplicationData.skippedQuestions = new ArrayList<>();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            String lang = pref.getString("lang");
            while (cursor.moveToNext()) {
                question = new QuestionData();
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer1(cursor.getString(2));
                question.setAnswer2(cursor.getString(3));
                question.setAnswer3(cursor.getString(4));
                question.setAnswer4(cursor.getString(5));
                question.setLevel(cursor.getInt(6));
                question.setQuestionType(cursor.getInt(9));
                if (question.getQuestionType() != 1) {
                    question.setImage(cursor.getString(10));
                }
                question.setCategory(cursor.getString(8));
                question.setInfo(cursor.getString(11));
                question.setAskedCount(cursor.getInt(12));
                question.setIsUserCorrect(cursor.getInt(13));
                question.setWikipedia(cursor.getString(14));
                question.setYoutube(cursor.getString(15));

                // Rows are added to the shared list while the cursor is read, so another thread
                // reading skippedQuestions can see it partly filled.
                ApplicationData.skippedQuestions.add(question);
            }
            // Decrypted in place before deduplication, so duplicates are compared on their
            // decrypted text as QuestionData.equals defines it.
            decryptQuestions(ApplicationData.skippedQuestions, lang);
            // LinkedHashSet removes entries that QuestionData.equals considers equal and keeps
            // first-seen order. The field then points to a new list, so earlier references keep
            // the old one.
            ApplicationData.skippedQuestions = new ArrayList<>(new LinkedHashSet<>(ApplicationData.skippedQuestions));
            try {
                cursor.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (IOException e) {
            onDatabaseError();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills ApplicationData.answeredQuestions in random order. Per-level counts come from
     * failStageCounts, the least-asked questions are taken first, and question_type 7 and disabled
     * categories are excluded, plus one extra question.
     */
    public void loadCategoryQuestions(final Context context, final String userDifficulty, final int userReachedStage) {
        try {
            PreferenceHelper pref = new PreferenceHelper(context);
            if (pref.getString("lang").equals("he")) {
                tableName = "questions_he_360";
            } else if (pref.getString("lang").equals("it")) {
                tableName = "questions_it_360";
            } else if (pref.getString("lang").equals("es")) {
                tableName = "questions_es_360";
            } else if (pref.getString("lang").equals("pt")) {
                tableName = "questions_pt_360";
            } else if (pref.getString("lang").equals("fr")) {
                tableName = "questions_fr_360";
            } else if (pref.getString("lang").equals("de")) {
                tableName = "questions_de_360";
            } else if (pref.getString("lang").equals("ru")) {
                tableName = "questions_ru_360";
            } else if (pref.getString("lang").equals("ja")) {
                tableName = "questions_ja_360";
            } else if (pref.getString("lang").equals("hi")) {
                tableName = "questions_hi_360";
            } else if (pref.getString("lang").equals("ko")) {
                tableName = "questions_ko_360";
            } else if (pref.getString("lang").equals("nl")) {
                tableName = "questions_nl_360";
            } else if (pref.getString("lang").equals("sv")) {
                tableName = "questions_sv_360";
            } else {
                tableName = "questions_en_360";
            }

            // The "categories" preference is parsed by Gson.fromJson into a map from category name to
            // flag, and names mapped to false are excluded. "Sport" also excludes "Sports", and
            // "Entertainment" also excludes "TV". For example, {Sport=false, History=true} gives
            // 'Sport','Sports'.
            String categories = pref.getString("categories");
            String categoriesTruth = "";
            // An empty preference leaves categoriesTruth as "", so the query gets "category not in
            // ()". A key whose value is true adds nothing.
            if (!categories.isEmpty()) {
                Gson parser = new Gson();
                HashMap<String, Boolean> map = parser.fromJson(categories, HashMap.class);
                for ( Map.Entry<String, Boolean> entry: map.entrySet()) {
                    if (!entry.getValue()) {
                        if (entry.getKey().equals("Sport")) {
                            categoriesTruth = categoriesTruth + "'Sport','Sports',";
                        } else if (entry.getKey().equals("Entertainment")) {
                            categoriesTruth = categoriesTruth + "'Entertainment','TV',";
                        } else {
                            categoriesTruth = categoriesTruth + "'" + entry.getKey() + "',";
                        }
                    }
                }
                // Strips only the final trailing comma left by the loop, so the quoted names stay
                // comma-separated.
                categoriesTruth = categoriesTruth.replaceAll(",$", "");
            }
            QuestionDatabase database = QuestionDatabase.getInstance(context);
            StringBuilder query = new StringBuilder();
            String countryCode = pref.getString("country_code");
            // Same country rule as loadRandomQuestions, written with the condition reversed.
            countryCode = !countryCode.isEmpty() ? "'" + "all" + "','" + countryCode + "'" : "'" + "all" + "'";
            // Arguments go in by position: fail_count fills perfectCountForStage, user_stage fills
            // userStage and perfect_stage_count fills fail. Inside perfectCountBonus, fail_count
            // therefore drives the perfect-count branches and perfect_stage_count drives the
            // multiplier branch.
            int[] levelNums = failStageCounts(userReachedStage, pref.getInt("fail_count"), pref.getInt("user_stage"), pref.getInt("perfect_stage_count"));
            query.append("select * from (");
            int i;
            // The loop runs once per entry in levelNums, so low stages query only level 1 and
            // higher stages up to level 8.
            for (i = 1; i <= levelNums.length; i++) {
                query.append("select * from (select id,question,ans1,ans2,ans3,ans4,level,correct,category,question_type,question_image,info,asked_count,is_user_correct,wikilink,youtube from " + tableName + " where level=" + i + " and target in (" + countryCode + ") and question_type <> 7 and category not in (" + categoriesTruth + ")");
                // The least-asked rows are taken first, with RANDOM breaking ties. Raising
                // asked_count through incrementAskedCount therefore pushes a question back.
                query.append(" order by asked_count, RANDOM() limit " + levelNums[i - 1] + ")");
                // Fires on the second-to-last level only, so a one-level set such as {11} gets no
                // extra. For {10,2} the extra joins after level 1, giving up to 13 rows, or 12 if
                // UNION folds a duplicate.
                if (i + 1 == levelNums.length) {
                    query.append(" union ");
                    // The extra row may come from any level up to i and any type except 1 and 9.
                    // It ignores the country and category filters.
                    query.append("select * from (select id,question,ans1,ans2,ans3,ans4,level,correct,category,question_type,question_image,info,asked_count,is_user_correct,wikilink,youtube from " + tableName + " where level <= " + i + " and question_type not in (1,9)");
                    query.append(" order by asked_count, RANDOM() limit 1)");
                }
                if (i < levelNums.length) {
                    query.append(" union ");
                }
            }
            // The final list order is random, not by level.
            query.append(") order by RANDOM()");
            try {
                database.initialize();
            } catch (Exception e) {
                database.resetDatabase();
                database.initialize();
            }
            SQLiteDatabase sql = null;
            try {
                sql = database.openReadWriteDatabase();
            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery(query.toString(), null);
            } catch (SQLiteException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            }
            QuestionData question;
            try {
                // Clearing keeps the existing answeredQuestions object for other holders. Unlike
                // the other loads, this method does not deduplicate or replace the list afterward.
                if (ApplicationData.answeredQuestions != null) ApplicationData.answeredQuestions.clear();
                else ApplicationData.answeredQuestions = new ArrayList<>();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            String lang = pref.getString("lang");
            while (cursor.moveToNext()) {
                question = new QuestionData();
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer1(cursor.getString(2));
                question.setAnswer2(cursor.getString(3));
                question.setAnswer3(cursor.getString(4));
                question.setAnswer4(cursor.getString(5));
                question.setLevel(cursor.getInt(6));
                question.setQuestionType(cursor.getInt(9));
                if (question.getQuestionType() != 1) {
                    question.setImage(cursor.getString(10));
                }
                question.setCategory(cursor.getString(8));
                question.setInfo(cursor.getString(11));
                question.setAskedCount(cursor.getInt(12));
                question.setIsUserCorrect(cursor.getInt(13));
                question.setWikipedia(cursor.getString(14));
                question.setYoutube(cursor.getString(15));

                ApplicationData.answeredQuestions.add(question);
            }
            // Decrypts the shared list in place. The list is not replaced after this step.
            decryptQuestions(ApplicationData.answeredQuestions, lang);
            try {
                cursor.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (IOException e) {
            onDatabaseError();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fills ApplicationData.levelQuestions with up to 17 questions, any type but 7, from
     * disabled-category-free rows ordered by level. The first three stay in place and the rest are
     * shuffled. Failures are recorded and the list keeps what was added.
     */
    public void loadLevelQuestions(final Context context, final String userDifficulty, final int userReachedStage) {
        try {
            PreferenceHelper pref = new PreferenceHelper(context);
            if (pref.getString("lang").equals("he")) {
                tableName = "questions_he_360";
            } else if (pref.getString("lang").equals("it")) {
                tableName = "questions_it_360";
            } else if (pref.getString("lang").equals("es")) {
                tableName = "questions_es_360";
            } else if (pref.getString("lang").equals("pt")) {
                tableName = "questions_pt_360";
            } else if (pref.getString("lang").equals("fr")) {
                tableName = "questions_fr_360";
            } else if (pref.getString("lang").equals("de")) {
                tableName = "questions_de_360";
            } else if (pref.getString("lang").equals("ru")) {
                tableName = "questions_ru_360";
            } else if (pref.getString("lang").equals("ja")) {
                tableName = "questions_ja_360";
            } else if (pref.getString("lang").equals("hi")) {
                tableName = "questions_hi_360";
            } else if (pref.getString("lang").equals("ko")) {
                tableName = "questions_ko_360";
            } else if (pref.getString("lang").equals("nl")) {
                tableName = "questions_nl_360";
            } else if (pref.getString("lang").equals("sv")) {
                tableName = "questions_sv_360";
            } else {
                tableName = "questions_en_360";
            }
            // Builds the same exclusion list as loadCategoryQuestions, including the Sport and
            // Entertainment aliases.
            String categories = pref.getString("categories");
            String categoriesTruth = "";
            if (!categories.isEmpty()) {
                Gson parser = new Gson();
                HashMap<String, Boolean> map = parser.fromJson(categories, HashMap.class);

                // Iterate through each key-value pair in the HashMap
                for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                    if (!entry.getValue()) {
                        if (entry.getKey().equals("Sport")) {
                            categoriesTruth = categoriesTruth + "'Sport','Sports',";
                        } else if (entry.getKey().equals("Entertainment")) {
                            categoriesTruth = categoriesTruth + "'Entertainment','TV',";
                        } else {
                            categoriesTruth = categoriesTruth + "'" + entry.getKey() + "',";
                        }
                    }
                }
                categoriesTruth = categoriesTruth.replaceAll(",$", "");
            }
            QuestionDatabase database = QuestionDatabase.getInstance(context);
            StringBuilder query = new StringBuilder();
            pref.getString("country_code");
            // Only rows targeted at "all" qualify here, whatever the user's country.
            String countryCode = "'" + "all" + "'";
            // Always the fixed 17-question split, so level 1 supplies up to five rows and levels 7
            // and 8 one each.
            int[] levelNums = userStageCounts(userReachedStage, pref.getInt("user_stage"));
            query.append("select * from (");
            for (int l = 1; l <= levelNums.length; l++) {
                query.append("select * from (select id,question,ans1,ans2,ans3,ans4,level,correct,category,question_type,question_image,info,asked_count,is_user_correct,wikilink,youtube from " + tableName + " where level=" + l + " and target in (" + countryCode + ") and question_type <> 7 and category not in (" + categoriesTruth + ")");
                query.append(" order by RANDOM() limit " + levelNums[l - 1] + ")");
                if (l < levelNums.length) {
                    query.append(" union ");
                }
            }
            // Sorting by level puts level-1 rows first, so the three rows kept in place after the
            // shuffle are level-1 questions when that level has at least three.
            query.append(") order by level");
            try {
                database.initialize();
            } catch (Exception e) {
                database.resetDatabase();
                database.initialize();
            }
            SQLiteDatabase sql = null;
            try {
                sql = database.openReadWriteDatabase();
            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery(query.toString(), null);
            } catch (SQLiteException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            }
            QuestionData question;
            try {
                // Cleared in place first; replaced by a new list after deduplication below.
                if (ApplicationData.levelQuestions != null) ApplicationData.levelQuestions.clear();
                else ApplicationData.levelQuestions = new ArrayList<>();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            String lang = pref.getString("lang");
            while (cursor.moveToNext()) {
                question = new QuestionData();
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer1(cursor.getString(2));
                question.setAnswer2(cursor.getString(3));
                question.setAnswer3(cursor.getString(4));
                question.setAnswer4(cursor.getString(5));
                question.setLevel(cursor.getInt(6));
                question.setQuestionType(cursor.getInt(9));
                if (question.getQuestionType() != 1) {
                    question.setImage(cursor.getString(10));
                }
                question.setCategory(cursor.getString(8));
                question.setInfo(cursor.getString(11));
                question.setAskedCount(cursor.getInt(12));
                question.setIsUserCorrect(cursor.getInt(13));
                question.setWikipedia(cursor.getString(14));
                question.setYoutube(cursor.getString(15));

                ApplicationData.levelQuestions.add(question);
            }
            decryptQuestions(ApplicationData.levelQuestions, lang);
            // After this replacement, subList(3, size) throws if fewer than three questions
            // remain. The outer catch records it and leaves the list unshuffled.
            ApplicationData.levelQuestions = new ArrayList<>(new LinkedHashSet<>(ApplicationData.levelQuestions));
            // keep the first three questions in place and shuffle the rest
            Collections.shuffle(ApplicationData.levelQuestions.subList(3, ApplicationData.levelQuestions.size()));
            try {
                cursor.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (IOException e) {
            onDatabaseError();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same selection as loadLevelQuestions, but rows targeted at the user's country also qualify,
     * and the result goes to ApplicationData.orderedCategoryQuestions.
     */
    public void loadCategoryOrdered(final Context context, final String userDifficulty, final int userReachedStage) {
        try {
            PreferenceHelper pref = new PreferenceHelper(context);
            if (pref.getString("lang").equals("he")) {
                tableName = "questions_he_360";
            } else if (pref.getString("lang").equals("it")) {
                tableName = "questions_it_360";
            } else if (pref.getString("lang").equals("es")) {
                tableName = "questions_es_360";
            } else if (pref.getString("lang").equals("pt")) {
                tableName = "questions_pt_360";
            } else if (pref.getString("lang").equals("fr")) {
                tableName = "questions_fr_360";
            } else if (pref.getString("lang").equals("de")) {
                tableName = "questions_de_360";
            } else if (pref.getString("lang").equals("ru")) {
                tableName = "questions_ru_360";
            } else if (pref.getString("lang").equals("ja")) {
                tableName = "questions_ja_360";
            } else if (pref.getString("lang").equals("hi")) {
                tableName = "questions_hi_360";
            } else if (pref.getString("lang").equals("ko")) {
                tableName = "questions_ko_360";
            } else if (pref.getString("lang").equals("nl")) {
                tableName = "questions_nl_360";
            } else if (pref.getString("lang").equals("sv")) {
                tableName = "questions_sv_360";
            } else {
                tableName = "questions_en_360";
            }
            String categories = pref.getString("categories");
            String categoriesTruth = "";
            if (!categories.isEmpty()) {
                Gson parser = new Gson();
                HashMap<String, Boolean> map = parser.fromJson(categories, HashMap.class);

                // Iterate through each key-value pair in the HashMap
                for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                    if (!entry.getValue()) {
                        if (entry.getKey().equals("Sport")) {
                            categoriesTruth = categoriesTruth + "'Sport','Sports',";
                        } else if (entry.getKey().equals("Entertainment")) {
                            categoriesTruth = categoriesTruth + "'Entertainment','TV',";
                        } else {
                            categoriesTruth = categoriesTruth + "'" + entry.getKey() + "',";
                        }
                    }
                }
                categoriesTruth = categoriesTruth.replaceAll(",$", "");
            }
            QuestionDatabase database = QuestionDatabase.getInstance(context);
            StringBuilder query = new StringBuilder();
            String countryCode = pref.getString("country_code");
            // An empty code gives 'all'; otherwise 'all' plus the quoted user code.
            countryCode = countryCode.isEmpty() ? "'" + "all" + "'" : "'" + "all" + "','" + countryCode + "'";
            int[] levelNums = userStageCounts(userReachedStage, pref.getInt("user_stage"));
            query.append("select * from (");
            for (int l = 1; l <= levelNums.length; l++) {
                query.append("select * from (select id,question,ans1,ans2,ans3,ans4,level,correct,category,question_type,question_image,info,asked_count,is_user_correct,wikilink,youtube from " + tableName + " where level=" + l + " and target in (" + countryCode + ") and question_type <> 7 and category not in (" + categoriesTruth + ")");
                query.append(" order by RANDOM() limit " + levelNums[l - 1] + ")");
                if (l < levelNums.length) {
                    query.append(" union ");
                }
            }
            // Level order again, so the fixed first three positions hold the lowest-level rows.
            query.append(") order by level");
            try {
                database.initialize();
            } catch (Exception e) {
                database.resetDatabase();
                database.initialize();
            }
            SQLiteDatabase sql = null;
            try {
                sql = database.openReadWriteDatabase();
            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery(query.toString(), null);
            } catch (SQLiteException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                database.close();
                database.resetDatabase();
                cursor = database.openReadWriteDatabase().rawQuery(query.toString(), null);
            }
            QuestionData question;

            try {
                if (ApplicationData.orderedCategoryQuestions != null) ApplicationData.orderedCategoryQuestions.clear();
                else ApplicationData.orderedCategoryQuestions = new ArrayList<>();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            String lang = pref.getString("lang");
            while (cursor.moveToNext()) {
                question = new QuestionData();
                question.setId(cursor.getInt(0));
                question.setQuestion(cursor.getString(1));
                question.setAnswer1(cursor.getString(2));
                question.setAnswer2(cursor.getString(3));
                question.setAnswer3(cursor.getString(4));
                question.setAnswer4(cursor.getString(5));
                question.setLevel(cursor.getInt(6));
                question.setQuestionType(cursor.getInt(9));
                if (question.getQuestionType() != 1) {
                    question.setImage(cursor.getString(10));
                }
                question.setCategory(cursor.getString(8));
                question.setInfo(cursor.getString(11));
                question.setAskedCount(cursor.getInt(12));
                question.setIsUserCorrect(cursor.getInt(13));
                question.setWikipedia(cursor.getString(14));
                question.setYoutube(cursor.getString(15));

                ApplicationData.orderedCategoryQuestions.add(question);
            }
            decryptQuestions(ApplicationData.orderedCategoryQuestions, lang);
            // Deduplicated into a new list. The shuffle that follows throws, is recorded and is
            // skipped when fewer than three questions remain.
            ApplicationData.orderedCategoryQuestions = new ArrayList<>(new LinkedHashSet<>(ApplicationData.orderedCategoryQuestions));
            // keep the first three questions in place and shuffle the rest
            Collections.shuffle(ApplicationData.orderedCategoryQuestions.subList(3, ApplicationData.orderedCategoryQuestions.size()));
            try {
                cursor.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (IOException e) {
            onDatabaseError();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Called from the load methods' IOException catch, on whatever thread ran the load; for the
     * tasks this is the background thread.
     */
    public abstract void onDatabaseError();

    /**
     * Called from onPostExecute on the main thread after each task. The chain started by
     * startRandomTask therefore calls it three times.
     */
    public abstract void onLoadFinished();

    /**
     * First link of the chain started by startRandomTask. It runs loadCategoryQuestions in the
     * background and then hands off to the level task.
     */
    private class RandomQuestionsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String arg;
        int stage;

        public RandomQuestionsTask(Context context, String arg, int stage) {
            this.context = context;
            this.arg = arg;
            this.stage = stage;
        }

        @Override
        protected void onPostExecute(Void successBoolean) {
            super.onPostExecute(successBoolean);
            // Cleared before onLoadFinished, so the callback sees the category load as finished.
            ApplicationData.loadingCategoryQuestions = false;
            onLoadFinished();
            // The next stage starts only after this one has posted its result, so the loads never
            // overlap within one chain.
            startLevelTask(context, arg, stage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the background work starts, so ApplicationData shows a
            // load in progress right away.
            ApplicationData.loadingCategoryQuestions = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the worker thread; any failure inside is recorded there, and onPostExecute
            // still runs.
            loadCategoryQuestions(context, arg, stage);
            return null;
        }
    }

    /**
     * Runs loadRandomQuestions alone, tracking progress with loadingRandomQuestions. It calls
     * onLoadFinished once and starts no further task.
     */
    private class FetchQuestionsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String arg;
        int stage;

        public FetchQuestionsTask(Context context, String arg, int stage) {
            this.context = context;
            this.arg = arg;
            this.stage = stage;
        }

        @Override
        protected void onPostExecute(Void successBoolean) {
            super.onPostExecute(successBoolean);
            // Cleared before the callback so that onLoadFinished can check which load has ended.
            ApplicationData.loadingRandomQuestions = false;
            onLoadFinished();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApplicationData.loadingRandomQuestions = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadRandomQuestions(context, arg, stage);
            return null;
        }

    }

    /**
     * Last link of the chain; it shares loadingLevelQuestions with LevelQuestionsTask.
     */
    private class CategoryOrderedTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String arg;
        int stage;

        public CategoryOrderedTask(Context context, String arg, int stage) {
            this.context = context;
            this.arg = arg;
            this.stage = stage;
        }

        @Override
        protected void onPostExecute(Void successBoolean) {
            super.onPostExecute(successBoolean);
            // The shared flag goes false here when the ordered load ends. The level task has
            // already cleared and reset it during the hand-off.
            ApplicationData.loadingLevelQuestions = false;
            onLoadFinished();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApplicationData.loadingLevelQuestions = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadCategoryOrdered(context, arg, stage);
            return null;
        }

    }

    /**
     * Middle link of the chain: it runs loadLevelQuestions and then starts the ordered-category
     * task.
     */
    private class LevelQuestionsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String arg;
        int stage;

        public LevelQuestionsTask(Context context, String arg, int stage) {
            this.context = context;
            this.arg = arg;
            this.stage = stage;
        }

        @Override
        protected void onPostExecute(Void successBoolean) {
            super.onPostExecute(successBoolean);
            // loadingLevelQuestions goes false here and is set true again when the next task's
            // onPreExecute runs.
            ApplicationData.loadingLevelQuestions = false;
            onLoadFinished();
            // Starting the next task from onPostExecute keeps the launch on the main thread.
            startCategoryTask(context, arg, stage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApplicationData.loadingLevelQuestions = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadLevelQuestions(context, arg, stage);
            return null;
        }

    }

    /**
     * Each returns one cached secret for decryptQuestions. They resolve against the library loaded
     * by NativeLoader, and calling one before that library is loaded throws UnsatisfiedLinkError.
     */
    public static native String getX1();
    public static native String getX2();
    public static native String getX3();
    public static native String getX4();
    public static native String getX5();
}
