/*
 * Lists the data shared with app developers for a subset of entries chosen by the caller. initData
 * takes the integer list from the "data" extra, reads the bundled share_info_all.json asset, and
 * uses each value as an index into the top-level "data" array, converting that element into a
 * ShareInfoItem. initListeners binds those items to a RecyclerView. It picks the local or English
 * text fields by region code and renders the link and website as tappable anchors. The adapter
 * shows whatever initData has put into items.
 */
package com.torbenor.security.activity

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ItemAdapter
import app.ui.base.BaseActivity
import com.torbenor.security.R
import app.config.AppConfig
import model.ShareInfoItem
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

class ShareInformationActivity : BaseActivity() {
    private var items = ArrayList<ShareInfoItem>()

    override fun getLayoutId() = R.layout.activity_share_information
    override fun onCreate(savedInstanceState: Bundle?) {
        setTitleRes(R.string.application_data_shared_with_app_developers)
        super.onCreate(savedInstanceState)
    }
    override fun initData() {
        // The values are positions in the JSON array, not "id" fields; for example, [0, 2] selects
        // the first and third entries. The non-null assertion throws here if the extra is absent.
        selectedIndexes = intent.getIntegerArrayListExtra("data")!!
        try {
            val inputStream = assets.open("share_info_all.json")
            val inputStreamReader = InputStreamReader(inputStream, "UTF-8")
            val bufferedReader = BufferedReader(inputStreamReader)
            val json = StringBuilder()
            var line: String?
            while ((bufferedReader.readLine().also { line = it }) != null) {
                json.append(line)
            }
            bufferedReader.close()
            inputStreamReader.close()

            val jsonObject = JSONObject(json.toString())
            val nameList = jsonObject.getJSONArray("data")
            Log.e("nameList", nameList.toString())

            for (index in selectedIndexes) {
                // get throws JSONException for an out-of-range position, and the catch below
                // absorbs it, so items keeps only the entries added before that point.
                val item = JSONObject(nameList.get(index).toString())
                // All thirteen keys must exist, because get throws JSONException on a missing key.
                // "id" is stringified and then parsed, so it can be either a JSON number or a
                // numeric string.
                items.add(
                    ShareInfoItem(
                        item.get("id").toString().toInt(),
                        item.get("title").toString(),
                        item.get("information").toString(),
                        item.get("informationEN").toString(),
                        item.get("purpose").toString(),
                        item.get("purposeEN").toString(),
                        item.get("place").toString(),
                        item.get("placeEN").toString(),
                        item.get("company").toString(),
                        item.get("collect").toString(),
                        item.get("collectEN").toString(),
                        item.get("website").toString(),
                        item.get("link").toString()
                    )
                )
            }
        } catch (e: IOException) {
            // After a read or parse failure, the screen still builds and shows whatever entries
            // were collected before the error.
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Assigned at the start of initData, so it is only safe to read after that call.
     */
    private lateinit var selectedIndexes: ArrayList<Int>
    override fun initListeners() {
        val itemAdapter = ItemAdapter.Builder<ShareInfoItem>()
            .withItems(items)
            .withLayoutRes(R.layout.item_share_information)
            .withItemBinder { holder, item ->
                holder.findViewById<TextView>(R.id.info_title).text = item.title
                holder.findViewById<TextView>(R.id.company).text = item.company
                // Region code 2 uses the unsuffixed fields, and every other code uses the EN
                // variants. Title and company are the same in both cases.
                if (AppConfig.settings.regionCode == 2){
                    holder.findViewById<TextView>(R.id.information).text = item.information
                    holder.findViewById<TextView>(R.id.collects).text = item.collect
                    holder.findViewById<TextView>(R.id.place).text = item.place
                    holder.findViewById<TextView>(R.id.purpose).text = item.purpose
                }else{
                    holder.findViewById<TextView>(R.id.information).text = item.informationEN
                    holder.findViewById<TextView>(R.id.collects).text = item.collectEN
                    holder.findViewById<TextView>(R.id.place).text = item.placeEN
                    holder.findViewById<TextView>(R.id.purpose).text = item.purposeEN
                }
                holder.findViewById<TextView>(R.id.info_url).run {
                    // The link serves as both the href and the visible text, and
                    // LinkMovementMethod makes the anchor respond to taps.
                    setText(Html.fromHtml("<a href=\"${item.link}\">${item.link}</a>"))
                    movementMethod = LinkMovementMethod.getInstance()
                }

                holder.findViewById<TextView>(R.id.developer_website).run {
                    text = Html.fromHtml("<a href=\"${item.website}\">${item.website}</a>")
                    movementMethod = LinkMovementMethod.getInstance()
                }

            }.build()

        findViewById<TextView>(R.id.share_title_text).text =
            resources.getString(R.string.the_information_data_shared_with_the_app_developer)
        val layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        findViewById<RecyclerView>(R.id.share_recycler_view).run {
            setLayoutManager(layoutManager)
            adapter = itemAdapter
        }
    }
}
