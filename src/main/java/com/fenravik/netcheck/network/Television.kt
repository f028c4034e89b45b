/*
 * Checks whether live TV over HLS is reachable and still moving forward. checkTelevision first
 * asks the TV host's access endpoint whether this connection is a subscriber. It then tries each
 * configured channel in order: it loads the playlist, following one master-playlist variant,
 * downloads the newest segment, waits for a segment that was not listed before, downloads that one
 * too and compares their video timestamps. Every URL goes through tvUrl and every download through
 * tvFetch, which share one deadline per channel and fixed byte limits. Parser and download errors
 * are thrown, and the per-channel catch records them as a failed TvAttempt tagged with the current
 * stage.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The TV host is the one AppConfig.tvChannels live on.
private val TV_HOST = URI(AppConfig.tvChannels.first().url).host
private val TV_ORIGIN = "https://$TV_HOST"
/**
 * Size caps passed to tvFetch: playlists may not exceed 128 KiB and segments 8 MiB.
 */
private const val TV_PLAYLIST_LIMIT = 128 * 1024
private const val TV_SEGMENT_LIMIT = 8 * 1024 * 1024
/**
 * A single connect or read may wait at most 8 s. A whole channel check must finish within 25 s of
 * its start.
 */
private const val TV_READ_MAX_MS = 8_000L
private const val TV_CHANNEL_BUDGET_MS = 25_000L

fun tvUrl(value: String, base: String=TV_ORIGIN): String {
    val uri=URI(base).resolve(value)
    val ok=uri.scheme=="https" && uri.host==TV_HOST &&
        (uri.port==-1 || uri.port==443) && uri.userInfo==null &&
        uri.path.startsWith("/streaming/")
    require(ok){ "Недопустимый адрес ТВ-потока" }
    return uri.toString()
}

/**
 * Handles both master playlists and live media playlists. Input must start with #EXTM3U, and a
 * playlist marked #EXT-X-ENDLIST is refused because that tag marks a finished recording.
 */
fun parseTvPlaylist(text: String, base: String): TvPlaylist {
    require(text.trimStart().startsWith("#EXTM3U")){ "Сервер вернул неверный плейлист" }
    require("#EXT-X-ENDLIST" !in text){ "Получена запись вместо прямого эфира" }
    val lines=text.lines().map(String::trim)
    val master=lines.indexOfFirst{ it.startsWith("#EXT-X-STREAM-INF:") }
    if(master>=0){
        // Only the first variant is used: its URI is the next non-blank, non-tag line. If no such
        // line exists, first throws, and checkTelevision records that as a failure.
        val raw=lines.drop(master+1).first{ it.isNotBlank() && !it.startsWith("#") }
        return TvPlaylist(variant=tvUrl(raw,base))
    }
    val segments=buildList{
        lines.forEachIndexed{ index,line ->
            if(line.startsWith("#EXTINF:")){
                // "#EXTINF:6.006,title" yields "6.006". A missing, zero, negative or non-finite
                // duration rejects the whole playlist.
                val duration=line.substring(8).substringBefore(',').toDoubleOrNull()
                require(duration!=null && duration.isFinite() && duration>0.0){ "Неверный фрагмент ТВ-плейлиста" }
                val raw=lines.drop(index+1).first{ it.isNotBlank() && !it.startsWith("#") }
                add(TvSegment(tvUrl(raw,base), duration))
            }
        }
    }
    require(segments.isNotEmpty()){ "В плейлисте нет фрагментов эфира" }
    return TvPlaylist(segments)
}

/**
 * Scans 188-byte MPEG-TS packets and collects the PTS of each video PES start it finds, in packet
 * order.
 */
fun inspectTvTs(data: ByteArray): TvMedia {
    require(data.size % 188==0){ "Повреждены пакеты ТВ-потока" }
    val times=mutableListOf<Long>()
    var packets=0
    for(offset in 0..data.lastIndex step 188){
        // Every packet must begin with the 0x47 sync byte and have the transport-error bit clear.
        require(data[offset].toInt() and 255==0x47 && data[offset+1].toInt() and 0x80==0){
            "Повреждены пакеты ТВ-потока"
        }
        packets++
        // Берём PTS только из пакетов, начинающих видео-PES
        if(data[offset+1].toInt() and 0x40==0) continue
        // Adaptation field control value 1 means payload only, and 3 means an adaptation field
        // followed by payload. Packets without payload are skipped.
        val adaptation=(data[offset+3].toInt() ushr 4) and 3
        if(adaptation==1 || adaptation==3){
            var p=offset+4
            // Skips the adaptation-field length byte and the field itself.
            if(adaptation==3) p+=1+(data[p].toInt() and 255)
            // Requires the 00 00 01 start code, a video stream id from 0xE0 to 0xEF and the PTS
            // flag. The check also makes sure the 9-byte PES header plus 5 PTS bytes fit inside
            // the packet.
            if(p+14<=offset+188 &&
                data[p].toInt() and 255==0 && data[p+1].toInt() and 255==0 &&
                data[p+2].toInt() and 255==1 &&
                (data[p+3].toInt() and 255) in 0xe0..0xef &&
                data[p+7].toInt() and 0x80!=0){
                p+=9
                // Rebuilds the 33-bit PTS from five bytes and drops their marker bits: 3 bits go
                // to positions 32–30, then 8, 7, 8 and 7 bits follow.
                times.add(
                    ((data[p].toLong() and 0xe) shl 29) or
                    ((data[p+1].toLong() and 255) shl 22) or
                    ((data[p+2].toLong() and 0xfe) shl 14) or
                    ((data[p+3].toLong() and 255) shl 7) or
                    ((data[p+4].toLong() and 0xfe) ushr 1)
                )
            }
        }
    }
    val first=times.firstOrNull()
    // Needs at least 10 packets and at least two PTS values that are not all equal, which shows
    // the segment carries moving video.
    require(
        packets>=10 && times.size>=2 && first!=null && times.any{ it!=first }
    ){ "Не обнаружено продвижение видеоданных в потоке" }
    return TvMedia(times.first(), times.last())
}

private fun tvFetch(url: String, limit: Int, deadline: Long): ByteArray {
    fun remaining(): Int {
        // Each timeout is the time left until deadline, capped at 8 s. Once the deadline has
        // passed, the next call throws.
        val remaining=(deadline-System.currentTimeMillis()).coerceAtMost(TV_READ_MAX_MS)
        require(remaining>0){ "Истекло время проверки ТВ" }
        return remaining.toInt()
    }

    val connection=URI(url).toURL().openConnection() as HttpURLConnection
    return try{
        // With redirects off, a response cannot send the request to a URL that tvUrl never
        // checked.
        connection.instanceFollowRedirects=false
        connection.connectTimeout=remaining()
        connection.readTimeout=remaining()
        connection.setRequestProperty("Cache-Control","no-cache")
        require(connection.responseCode==HttpURLConnection.HTTP_OK){
            "ТВ-сервер вернул HTTP ${connection.responseCode}"
        }
        require(connection.getHeaderField("X-FenraVik-Preview")==null){
            "Получен демонстрационный ролик вместо эфира"
        }
        connection.inputStream.use{ input ->
            val data=ByteArrayOutputStream()
            val buffer=ByteArray(8192)
            while(true){
                // The read timeout is refreshed before every read, so a slow stream cannot run
                // past the deadline by more than one read.
                connection.readTimeout=remaining()
                val read=input.read(buffer)
                if(read<0) break
                // The limit is checked before writing, so the buffer never holds more than limit
                // bytes.
                require(data.size().toLong()+read<=limit){ "Превышен лимит данных ТВ-проверки" }
                data.write(buffer,0,read)
            }
            data.toByteArray()
        }
    } finally { connection.disconnect() }
}

suspend fun checkTelevision(): TvResult =
    withContext(Dispatchers.IO){
        val attempts=mutableListOf<TvAttempt>()
        try{
            val access=JSONObject(
                String(tvFetch("$TV_ORIGIN/access",4096,System.currentTimeMillis()+8_000),Charsets.UTF_8)
            )
            // Only a JSON boolean true counts as access. A string "true" or a missing field does
            // not.
            if(access.opt("subscriber")!=true){
                return@withContext TvResult(false,attempts,
                    "Прямой эфир недоступен для текущего подключения. Проверьте сеть NetLine и VPN.")
            }
        } catch(error: CancellationException){ throw error }
        catch(error: Exception){
            return@withContext TvResult(false,attempts,"Проверка доступа: ${error.message}")
        }
        for(channel in AppConfig.tvChannels){
            val started=System.currentTimeMillis()
            val deadline=started+TV_CHANNEL_BUDGET_MS
            var stage="Плейлист"
            var bytes=0
            try{
                var playlistUrl=tvUrl(channel.url)
                var playlist=parseTvPlaylist(
                    String(tvFetch(playlistUrl,TV_PLAYLIST_LIMIT,deadline),Charsets.UTF_8),playlistUrl
                )
                playlist.variant?.let{
                    playlistUrl=it
                    playlist=parseTvPlaylist(
                        String(tvFetch(playlistUrl,TV_PLAYLIST_LIMIT,deadline),Charsets.UTF_8),playlistUrl
                    )
                }
                // The last listed segment is the newest part of the live window.
                val initialSegment=playlist.segments.last()
                stage="Видеоданные"
                val initialData=tvFetch(initialSegment.url,TV_SEGMENT_LIMIT,deadline)
                bytes+=initialData.size
                val initialMedia=inspectTvTs(initialData)
                val firstSegmentMillis=System.currentTimeMillis()-started

                stage="Продолжение эфира"
                // The wait, plus up to three more 2 s pauses, all runs inside the channel's 25 s
                // deadline, which later fetches enforce.
                delay(5_000)
                // Ждём появления в плейлисте фрагмента, которого не было при первом запросе
                var fresh: TvSegment?=null
                for(attempt in 0 until 4){
                    val next=parseTvPlaylist(
                        String(tvFetch(playlistUrl,TV_PLAYLIST_LIMIT,deadline),Charsets.UTF_8),playlistUrl
                    )
                    // Picks the newest segment whose URL did not appear in the playlist loaded
                    // first.
                    fresh=next.segments.lastOrNull{ segment -> playlist.segments.none{ it.url==segment.url } }
                    if(fresh!=null) break
                    if(attempt<3) delay(2_000)
                }
                require(fresh!=null){ "Эфир не обновляется: новые фрагменты не появились" }
                stage="Новый видеофрагмент"
                val nextData=tvFetch(fresh.url,TV_SEGMENT_LIMIT,deadline)
                bytes+=nextData.size
                val nextMedia=inspectTvTs(nextData)
                // PTS — 33-битный счётчик, учитываем переполнение
                val advance=(nextMedia.lastPts-initialMedia.lastPts+8589934592L)%8589934592L
                // At the 90 kHz PTS clock, 10,800,000 ticks equal 120 s. That is the largest
                // advance accepted.
                require(advance>0L && advance<=10_800_000L){
                    "Временные метки эфира не продвигаются или нарушены"
                }
                attempts.add(
                    TvAttempt(
                        channel.name,true,
                        bytes=bytes,
                        firstDataMs=firstSegmentMillis,
                        observedMs=System.currentTimeMillis()-started
                    )
                )
                // The first channel that passes ends the check. Channels after it are not tried.
                return@withContext TvResult(true,attempts)
            } catch(error: CancellationException){ throw error }
            catch(error: Exception){
                attempts.add(
                    TvAttempt(
                        channel.name,false,stage,error.message,bytes,
                        observedMs=System.currentTimeMillis()-started
                    )
                )
            }
        }
        // This line is reached only when every channel has failed, and its message joins each
        // attempt's description.
        TvResult(false,attempts,attempts.joinToString("; ", transform=TvAttemptDescription))
    }
