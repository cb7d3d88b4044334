/*
 * Maps Question objects to rows of the `questions` table and back, working on the RoomDatabase
 * passed to the constructor. Inserts go through one EntityInsertionAdapter that binds sixteen
 * parameters in the column order of its INSERT OR REPLACE statement, and deletes reuse one
 * SharedSQLiteStatement; the constructor builds both once. The two list fields travel as strings
 * through a shared StringListConverter, with toJson on write and fromJson on read. Each public
 * method refuses the main thread, and the two writers run inside a transaction that is rolled back
 * unless it is marked successful.
 */
package com.cyriro.data;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QuestionDaoImpl implements QuestionDao {
  // Every method of this DAO runs its transactions and queries on this database, and both prepared
  // statements are compiled against it.
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<Question> __insertionAdapterOfQuestion;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // One converter instance serves both directions, for the answers and distractors lists.
  private final StringListConverter __stringListConverter = new StringListConverter();

  public QuestionDaoImpl(final androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestion = new androidx.room.EntityInsertionAdapter<Question>(__db) {
      @Override
      public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final Question value) {
        // Parameter indexes are 1-based and follow the column list in createQuery, so serial binds
        // to 1 and passageImage to 16; reordering either side shifts values into the wrong
        // columns. A null serial, type, knowledgeArea, question or answer is bound as NULL and
        // then fails the NOT NULL constraint of its column.
        if (value.getSerial() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getSerial());
        }
        if (value.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getType());
        }
        final int _tmp;
        // Booleans are stored as INTEGER 1 or 0, which getQuestions turns back into booleans with
        // a non-zero test.
        _tmp = value.isFree() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isClassic() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        if (value.getKnowledgeArea() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getKnowledgeArea());
        }
        if (value.getSubCategory() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getSubCategory());
        }
        if (value.getQuestion() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getQuestion());
        }
        if (value.getAnswer() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getAnswer());
        }
        final String _tmp_2;
        // The list is turned into one string before binding. A null result binds NULL, which the
        // NOT NULL answers column does not accept.
        _tmp_2 = __stringListConverter.toJson(value.getAnswers());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_2);
        }
        if (value.getExplanation() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getExplanation());
        }
        if (value.getPassage() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getPassage());
        }
        if (value.getReference() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getReference());
        }
        final String _tmp_3;
        // Same conversion for distractors, which is also a NOT NULL column.
        _tmp_3 = __stringListConverter.toJson(value.getDistractors());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
        if (value.getQuestionImage() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, value.getQuestionImage());
        }
        if (value.getExplanationImage() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getExplanationImage());
        }
        if (value.getPassageImage() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.getPassageImage());
        }
      }

      @Override
      public String createQuery() {
        // OR REPLACE makes a duplicate serial overwrite the stored row: inserting serial "A1"
        // twice leaves one row holding the second object's values.
        return "INSERT OR REPLACE INTO `questions`(`serial`,`type`,`free`,`classic`,`knowledgeArea`,`subCategory`,`question`,`answer`,`answers`,`explanation`,`passage`,`reference`,`distractors`,`questionImage`,`explanationImage`,`passageImage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is removed.
        final String _query = "DELETE FROM questions";
        return _query;
      }
    };
  }

  @Override
  public void insertQuestions(final Collection<Question> questions) {
    // One transaction makes each batch all-or-nothing. If the third of five questions fails,
    // endTransaction runs without setTransactionSuccessful and rolls back the first two as well.
    // An empty collection commits an empty transaction.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __insertionAdapterOfQuestion.insert(questions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotMainThread();
    // The shared statement is acquired before the transaction and released in finally, so it
    // returns for reuse even when the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Question> getQuestions() {
    final String _sql = "SELECT * FROM questions";
    // The query has no placeholders, so it takes zero arguments, and the pooled query object is
    // released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column throws here,
      // so a mismatched table fails before any row is read.
      final int _cursorIndexOfSerial = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serial");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFree = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "free");
      final int _cursorIndexOfClassic = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "classic");
      final int _cursorIndexOfKnowledgeArea = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "knowledgeArea");
      final int _cursorIndexOfSubCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subCategory");
      final int _cursorIndexOfQuestion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "question");
      final int _cursorIndexOfAnswer = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
      final int _cursorIndexOfAnswers = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "answers");
      final int _cursorIndexOfExplanation = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "explanation");
      final int _cursorIndexOfPassage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "passage");
      final int _cursorIndexOfReference = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
      final int _cursorIndexOfDistractors = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "distractors");
      final int _cursorIndexOfQuestionImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "questionImage");
      final int _cursorIndexOfExplanationImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "explanationImage");
      final int _cursorIndexOfPassageImage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "passageImage");
      // The list is pre-sized to the row count; an empty table yields an empty list, never null.
      final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Question _item;
        final String _tmpSerial;
        _tmpSerial = _cursor.getString(_cursorIndexOfSerial);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final boolean _tmpFree;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFree);
        // Any non-zero value reads as true, so a stored 2 would also give free = true.
        _tmpFree = _tmp != 0;
        final boolean _tmpClassic;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfClassic);
        _tmpClassic = _tmp_1 != 0;
        final String _tmpKnowledgeArea;
        _tmpKnowledgeArea = _cursor.getString(_cursorIndexOfKnowledgeArea);
        final String _tmpSubCategory;
        // Nullable columns such as subCategory come back as null when the row holds NULL.
        _tmpSubCategory = _cursor.getString(_cursorIndexOfSubCategory);
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        final String _tmpAnswer;
        _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        final List<String> _tmpAnswers;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAnswers);
        // The stored string goes back through fromJson, and its result is passed to Question
        // unchanged.
        _tmpAnswers = __stringListConverter.fromJson(_tmp_2);
        final String _tmpExplanation;
        _tmpExplanation = _cursor.getString(_cursorIndexOfExplanation);
        final String _tmpPassage;
        _tmpPassage = _cursor.getString(_cursorIndexOfPassage);
        final String _tmpReference;
        _tmpReference = _cursor.getString(_cursorIndexOfReference);
        final List<String> _tmpDistractors;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfDistractors);
        _tmpDistractors = __stringListConverter.fromJson(_tmp_3);
        final String _tmpQuestionImage;
        _tmpQuestionImage = _cursor.getString(_cursorIndexOfQuestionImage);
        final String _tmpExplanationImage;
        _tmpExplanationImage = _cursor.getString(_cursorIndexOfExplanationImage);
        final String _tmpPassageImage;
        _tmpPassageImage = _cursor.getString(_cursorIndexOfPassageImage);
        // Constructor arguments follow the table's column order, from serial to passageImage.
        _item = new Question(_tmpSerial,_tmpType,_tmpFree,_tmpClassic,_tmpKnowledgeArea,_tmpSubCategory,_tmpQuestion,_tmpAnswer,_tmpAnswers,_tmpExplanation,_tmpPassage,_tmpReference,_tmpDistractors,_tmpQuestionImage,_tmpExplanationImage,_tmpPassageImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even when converting a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
