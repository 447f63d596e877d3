/*
 * Maps the messages table to and from MessageEntity for the MessageDao interface, running each
 * statement through Room's connection helpers on the supplied RoomDatabase. Inserts go through one
 * shared adapter that binds all fifteen columns in a fixed order. Each update method prepares one
 * UPDATE inside a writable transaction, binds its parameters, steps once and closes. Reads either
 * run once as suspend calls or return Flows from createFlow, which re-run the query whenever the
 * messages table is invalidated, so inserts and updates made here lead observers to receive fresh
 * results. Deletion only sets a flag: delete marks isDeleted, and the observing queries and
 * queuedMessages filter those rows out.
 */
package com.melrelia.messagingapp.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the database and one insert adapter, both assigned once in init and never reassigned
 * afterwards. Every query method builds its own statement on a borrowed connection, so no
 * per-query state lives on the instance.
 */
@Suppress("UNCHECKED_CAST")
public class MessageDao_Impl(__db: RoomDatabase) : MessageDao {
  /**
   * The database handed to every performSuspending and createFlow call; the constructor parameter
   * of the same name is copied into it in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by both insert methods, so the INSERT text and the bind order live in
   * one place. A change to MessageEntity's columns must be mirrored here and in every read mapping
   * below.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // INSERT OR REPLACE makes a row that clashes with an existing one on a unique constraint
      // replace it whole. Re-inserting a message with the same key therefore overwrites every
      // column, including isDeleted, serverId and sentAt, with the new entity's values. The
      // fifteen placeholders line up with bind indexes 1 to 15.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages` (`id`,`senderId`,`recipientId`,`groupId`,`content`,`timestamp`,`isRead`,`status`,`senderUsername`,`reactionsJson`,`localMediaPath`,`serverId`,`isLegacy`,`isDeleted`,`sentAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and follow the column list in the INSERT text exactly. Moving a
      // column in one place without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.senderId)
        // Absent nullable fields are bound with bindNull, so the column holds SQL NULL. The IS
        // NULL tests in recordingShapedServerIds and findUnreconciled depend on this.
        val _tmpRecipientId: String? = entity.recipientId
        if (_tmpRecipientId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRecipientId)
        }
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpGroupId)
        }
        statement.bindText(5, entity.content)
        // timestamp is stored as a plain integer; findUnreconciled and the ORDER BY clauses
        // compare it numerically.
        statement.bindLong(6, entity.timestamp)
        // Booleans are stored as the integers 1 and 0. The readers below turn any nonzero value
        // back into true.
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.status)
        statement.bindText(9, entity.senderUsername)
        // reactionsJson is stored as the exact text given; nothing here parses or checks it.
        statement.bindText(10, entity.reactionsJson)
        val _tmpLocalMediaPath: String? = entity.localMediaPath
        if (_tmpLocalMediaPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalMediaPath)
        }
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerId)
        }
        val _tmp_1: Int = if (entity.isLegacy) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        // When sentAt is NULL, findUnreconciled's COALESCE falls back to this row's timestamp.
        val _tmpSentAt: Long? = entity.sentAt
        if (_tmpSentAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpSentAt)
        }
      }
    }
  }

  /**
   * Writes one row inside a writable transaction. A failing bind or insert throws out of the
   * suspend call, and the transaction is not committed.
   */
  public override suspend fun insertMessage(message: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * The whole list goes in under one transaction, so a throw partway through commits none of it.
   * Within the list, a later entity that clashes on a unique key with an earlier one replaces it,
   * so the last one wins.
   */
  public override suspend fun insertMessages(messages: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  /**
   * Returns the serverId of each direct message sent by partnerId whose content starts with the
   * text in the LIKE pattern. Group rows and rows without a serverId are skipped, and soft-deleted
   * rows are not excluded.
   */
  public override suspend fun recordingShapedServerIds(partnerId: String): List<String> {
    // In SQLite LIKE, square brackets are ordinary characters, only % and _ are wildcards, and
    // ASCII letters match regardless of case. The _ inside the pattern therefore matches any
    // single character, and lowercase or uppercase variants of the prefix match too.
    val _sql: String = "SELECT serverId FROM messages WHERE senderId = ? AND groupId IS NULL AND serverId IS NOT NULL AND content LIKE '[SOS_AUDIO]%'"
    // The flags true and false ask for a read-only connection without a transaction; every
    // one-shot read here uses the same pair.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the sender. When nothing matches, the result is an empty list,
        // never null.
        _stmt.bindText(_argIndex, partnerId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the only selected column. The WHERE clause excludes NULL serverIds, so
          // reading it as non-null text is backed by the query itself.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the full two-way conversation between the two users, oldest first, and emits again after
   * every change to the messages table. The filter looks only at senderId and recipientId, so a
   * row that also carries a groupId but matches the pair is included too.
   */
  public override fun getDirectMessages(myUserId: String, otherUserId: String): Flow<List<MessageEntity>> {
    // Ties on timestamp are broken by id, so two messages with the same timestamp keep the same
    // relative order across emissions.
    val _sql: String = "SELECT * FROM messages WHERE isDeleted = 0 AND ((senderId = ? AND recipientId = ?) OR (senderId = ? AND recipientId = ?)) ORDER BY timestamp ASC, id ASC"
    // The table array tells createFlow which invalidations re-run this block. A query that read
    // another table would need that table added here, or changes to it would not trigger a new
    // emission.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters are bound in the order me, other, other, me, so the two parenthesised pairs
        // cover both directions. Example: with me = a and other = b, the query matches a→b and b→a
        // but not a→c.
        _stmt.bindText(_argIndex, myUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, otherUserId)
        _argIndex = 3
        _stmt.bindText(_argIndex, otherUserId)
        _argIndex = 4
        _stmt.bindText(_argIndex, myUserId)
        // Column positions are looked up by name once per run, before stepping, so the row loop
        // reads by index. A missing column makes getColumnIndexOrThrow throw instead of reading
        // the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // Each step advances to the next row. When it returns false the list is complete, and an
        // empty conversation yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          // Nullable columns are tested with isNull first, so SQL NULL becomes Kotlin null;
          // non-null columns are read directly.
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with zero: 0 reads as false, and 1
          // or any other nonzero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          // Arguments are positional and must follow MessageEntity's constructor order. Swapping
          // two fields of the same type, such as senderId and recipientId, would still compile but
          // would mislabel the data.
          _item = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally runs both after the list is built and after a failure, so each run of
        // the Flow releases its statement.
        _stmt.close()
      }
    }
  }

  /**
   * Emits one group's non-deleted messages, oldest first, with id breaking timestamp ties, and
   * re-emits on any change to messages.
   */
  public override fun getGroupMessages(groupId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE isDeleted = 0 AND groupId = ? ORDER BY timestamp ASC, id ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only groupId is bound. A group id that no row carries yields an empty list, not an
        // error.
        _stmt.bindText(_argIndex, groupId)
        // The column lookup and row mapping below match getDirectMessages exactly; a schema change
        // has to be applied to every copy.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _item = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest non-deleted message between the two users, or null when there is none, and
   * re-runs on every change to messages. The row it picks is the last element getDirectMessages
   * would emit for the same pair.
   */
  public override fun latestDirectMessage(myUserId: String, otherUserId: String): Flow<MessageEntity?> {
    // Descending order on both timestamp and id, plus LIMIT 1, picks the row that sorts last in
    // the ascending query. Example: rows (timestamp 5, id 'b') and (timestamp 5, id 'a') tie on
    // time, and 'b' wins because it sorts higher.
    val _sql: String = "SELECT * FROM messages WHERE isDeleted = 0 AND ((senderId = ? AND recipientId = ?) OR (senderId = ? AND recipientId = ?)) ORDER BY timestamp DESC, id DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same (me, other, other, me) binding as getDirectMessages, so either direction can supply
        // the latest row.
        _stmt.bindText(_argIndex, myUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, otherUserId)
        _argIndex = 3
        _stmt.bindText(_argIndex, otherUserId)
        _argIndex = 4
        _stmt.bindText(_argIndex, myUserId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        // With LIMIT 1 a single step is enough: true means one row to map, and false leaves the
        // result null.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _result = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
        } else {
          // No matching row, so the Flow emits null, which collectors have to accept as a valid
          // value.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest non-deleted message in one group, or null when the group has none, and
   * re-runs on any change to messages.
   */
  public override fun latestGroupMessage(groupId: String): Flow<MessageEntity?> {
    // Ties on timestamp go to the larger id, which matches the last row getGroupMessages would
    // emit.
    val _sql: String = "SELECT * FROM messages WHERE isDeleted = 0 AND groupId = ? ORDER BY timestamp DESC, id DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        // One step decides between mapping a single row and returning null.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _result = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every non-deleted message, direct and group alike, oldest first. The whole list is
   * rebuilt and re-emitted on each change, so each run reads all non-deleted rows.
   */
  public override fun observeAll(): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE isDeleted = 0 ORDER BY timestamp ASC, id ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There are no parameters to bind, so the column lookup comes first.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // A fresh list is built on each run, so every emission carries a new list object.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _item = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message using the same string as either its local id or its server id.
   * Soft-deleted rows are returned as well.
   */
  public override suspend fun find(id: String): MessageEntity? {
    // If one row's id and another row's serverId both equal the argument, LIMIT 1 without ORDER BY
    // leaves the choice between them to SQLite.
    val _sql: String = "SELECT * FROM messages WHERE id = ? OR serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is bound twice because each positional placeholder takes its own value.
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        // The result stays null when neither column matches.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _result = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Closest local message without a server id that matches sender, target and content within the time window.
  public override suspend fun findUnreconciled(
    sender: String,
    recipient: String?,
    groupId: String?,
    content: String,
    timestamp: Long,
    window: Long,
    legacyOnly: Boolean,
  ): MessageEntity? {
    // When groupId is null, the third placeholder is NULL and the direct branch compares
    // recipientId. When groupId is set, that branch fails on ? IS NULL and only groupId = ? can
    // match. A null recipient together with a null groupId matches nothing, because recipientId =
    // NULL is never true in SQL. Only rows with no serverId are candidates, and deleted rows are
    // not excluded.
    val _sql: String = "SELECT * FROM messages WHERE senderId = ? AND content = ? AND ((groupId IS NULL AND ? IS NULL AND recipientId = ?) OR groupId = ?) AND serverId IS NULL AND (? = 0 OR isLegacy = 1) AND MIN(ABS(timestamp - ?), ABS(COALESCE(sentAt, timestamp) - ?)) <= ? ORDER BY MIN(ABS(timestamp - ?), ABS(COALESCE(sentAt, timestamp) - ?)), id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The sender and the content must both be equal to the stored values; there is no partial
        // or prefix match here.
        _stmt.bindText(_argIndex, sender)
        _argIndex = 2
        _stmt.bindText(_argIndex, content)
        _argIndex = 3
        // groupId is bound at both 3 and 5 because the query tests it in both branches; the two
        // bindings must come from the same value.
        if (groupId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, groupId)
        }
        _argIndex = 4
        // A null recipient is bound as NULL, which cannot satisfy recipientId = ?, so only the
        // group branch can match in that case.
        if (recipient == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, recipient)
        }
        _argIndex = 5
        if (groupId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, groupId)
        }
        _argIndex = 6
        // This flag feeds (? = 0 OR isLegacy = 1). With legacyOnly false, the first test passes
        // for every row; with legacyOnly true, only rows flagged isLegacy remain.
        val _tmp: Int = if (legacyOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 7
        // Distance is the smaller of |timestamp − t| and |sentAt − t|, with sentAt falling back to
        // timestamp when NULL. Example: stored timestamp 1000, sentAt 1800 and t 2000 give
        // min(1000, 200) = 200, inside a window of 500. With sentAt NULL the distance is 1000, and
        // the row is skipped.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 8
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 9
        // The window is inclusive (<=). A window of 0 accepts only an exact match on either time,
        // and a negative window accepts nothing, since the distances are never negative.
        _stmt.bindLong(_argIndex, window)
        _argIndex = 10
        // Placeholders 10 and 11 repeat the same distance for ORDER BY, so the closest candidate
        // comes first, and id breaks equal distances.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 11
        _stmt.bindLong(_argIndex, timestamp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        // Returns the first row in closest-distance order, or null when no row without a serverId
        // lies within the window.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_2 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _result = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose timestamp equals the argument exactly, soft-deleted ones included. The
   * query has no ORDER BY, so the order is unspecified, and no match gives an empty list.
   */
  public override suspend fun findByTimestamp(timestamp: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE timestamp = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The timestamp is bound as a long for an exact equality test; no window applies here,
        // unlike findUnreconciled.
        _stmt.bindLong(_argIndex, timestamp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _item = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists myId's own non-deleted messages still in status 'queued', in timestamp order with id
   * breaking ties. A row leaves this list once markSent or markSendFailed changes its status.
   */
  public override suspend fun queuedMessages(myId: String): List<MessageEntity> {
    // This query, markSent and markSendFailed all use the literal 'queued'; changing it in only
    // one place would leave rows that no longer move between states.
    val _sql: String = "SELECT * FROM messages WHERE isDeleted = 0 AND senderId = ? AND status = 'queued' ORDER BY timestamp ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfRecipientId: Int = getColumnIndexOrThrow(_stmt, "recipientId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSenderUsername: Int = getColumnIndexOrThrow(_stmt, "senderUsername")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfIsLegacy: Int = getColumnIndexOrThrow(_stmt, "isLegacy")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpRecipientId: String?
          if (_stmt.isNull(_columnIndexOfRecipientId)) {
            _tmpRecipientId = null
          } else {
            _tmpRecipientId = _stmt.getText(_columnIndexOfRecipientId)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSenderUsername: String
          _tmpSenderUsername = _stmt.getText(_columnIndexOfSenderUsername)
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpLocalMediaPath: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
            _tmpLocalMediaPath = null
          } else {
            _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
          }
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpIsLegacy: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLegacy).toInt()
          _tmpIsLegacy = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          _item = MessageEntity(_tmpId,_tmpSenderId,_tmpRecipientId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsRead,_tmpStatus,_tmpSenderUsername,_tmpReactionsJson,_tmpLocalMediaPath,_tmpServerId,_tmpIsLegacy,_tmpIsDeleted,_tmpSentAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces reactionsJson wholesale on the row with this local id; the serverId column is not
   * consulted. An unknown id simply updates no row.
   */
  public override suspend fun updateReactions(id: String, json: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET reactionsJson = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, json)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // step runs the UPDATE. Its return value is ignored, so the caller learns nothing about how
      // many rows changed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets localMediaPath for one local id. The path parameter is non-null, so this method cannot
   * set the column back to NULL.
   */
  public override suspend fun updateMedia(id: String, path: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET localMediaPath = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, path)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets status and isRead on the messages myId sent to recipientId, all in one statement. Rows
   * whose recipientId is NULL, such as those with only a groupId, never match.
   */
  public override suspend fun updateStatus(
    myId: String,
    recipientId: String,
    status: String,
    isRead: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET status = ?, isRead = ? WHERE senderId = ? AND recipientId = ? AND (isRead = 0 OR ? = 1)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // isRead is bound twice, once as the new value and once to choose the rows. With isRead
      // false, only rows still unread change, so a message already read keeps its status. With
      // isRead true, every row to that recipient is updated and marked read.
      val _tmp: Int = if (isRead) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, myId)
      _argIndex = 4
      _stmt.bindText(_argIndex, recipientId)
      _argIndex = 5
      // Example: r1 is unread and r2 is read. updateStatus(me, b, 'delivered', false) changes only
      // r1, while updateStatus(me, b, 'read', true) sets both to 'read' with isRead 1.
      val _tmp_1: Int = if (isRead) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves one row from 'queued' to 'sent' and records sentAt. Rows in any other status, including
   * 'failed', are left alone, so a repeated call, or a late call after a failure, changes nothing.
   */
  public override suspend fun markSent(id: String, sentAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET status = 'sent', sentAt = ? WHERE id = ? AND status = 'queued'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The sentAt stored here is what findUnreconciled later compares against as an alternative
      // to timestamp.
      _stmt.bindLong(_argIndex, sentAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks a message 'failed' only while it has this id and senderId, has no serverId, and is still
   * 'queued' or 'sent'. Once a serverId is set or the status has moved on, the call has no effect.
   */
  public override suspend fun markSendFailed(id: String, senderId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET status = 'failed' WHERE id = ? AND senderId = ? AND serverId IS NULL AND status IN ('queued', 'sent')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      // Because senderId is part of the filter, a row with this id but a different senderId is not
      // changed.
      _stmt.bindText(_argIndex, senderId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Soft delete: the row stays in the table with isDeleted set to 1. It drops out of every query
   * that filters isDeleted = 0, while find, findByTimestamp, findUnreconciled and
   * recordingShapedServerIds can still return it. Re-inserting it through insertMessage with
   * isDeleted false, on a clashing key, makes it visible again.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET isDeleted = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Only the local id is matched, so passing a serverId deletes nothing.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column here is bound and read as
   * plain text, integer or NULL, so no type converter classes are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
