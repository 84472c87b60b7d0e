/*
 * Shows the permissions this app currently holds as a vertical list, with a button that hands off
 * to PermissionRequester. Each resume rebuilds the list: collectGrantedPermissions walks every
 * permission declared in the package, keeps only those granted right now, strips the platform
 * prefix, and passes the short name to addPermissionItem. That method turns only camera, fine
 * location, audio recording and external-storage read into a PermissionItem and drops any other
 * name. initData then binds the result to a newly built adapter on the RecyclerView.
 */
package com.torbenor.security.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ItemAdapter
import app.ui.base.BaseActivity
import com.torbenor.security.R
import app.config.PermissionRequester
import model.PermissionItem

class PermissionActivity : BaseActivity(), View.OnClickListener {
    /**
     * Backing list for the adapter; initData clears it before refilling, so repeated resumes never
     * stack duplicate rows.
     */
    private val items = ArrayList<PermissionItem>()

    override fun getLayoutId() = R.layout.activity_permission

    override fun onCreate(savedInstanceState: Bundle?) {
        setTitleRes(R.string.permission_authorization)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume means a permission granted or revoked in system settings
        // shows up when the user returns to this screen.
        initData()
    }

    override fun initData() {
        items.clear()
        collectGrantedPermissions()
        // A new adapter is built on each call, and each row gets the item's icon, title and
        // description.
        val itemAdapter = ItemAdapter.Builder<PermissionItem>()
            .withItems(items)
            .withLayoutRes(R.layout.item_permission)
            .withItemBinder { holder, item ->
                holder.findViewById<ImageView>(R.id.permission_image).setImageResource(item.imageRes)
                holder.findViewById<TextView>(R.id.permission_title).text = item.title
                holder.findViewById<TextView>(R.id.permission_desc).text = item.desc
            }
            .build()
        val layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            setLayoutManager(layoutManager)
            adapter = itemAdapter
        }
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.to_set_button).setOnClickListener(this)
    }

    private fun collectGrantedPermissions() {
        try {
            // 获取应用注册的所有权限
            val packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions = packageInfo.requestedPermissions

            for (permission in requestedPermissions) {
                // 仅收集已授权的权限
                if (ContextCompat.checkSelfPermission(applicationContext, permission)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    // 移除 "android.permission." 前缀并添加到结果列表
                    val permissionName = permission.substring("android.permission.".length)
                    // For example, android.permission.CAMERA becomes CAMERA, and addPermissionItem
                    // compares that against the same prefix-stripped Manifest constant.
                    addPermissionItem(permissionName)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Example: ACCESS_FINE_LOCATION yields the location icon and strings, while
     * ACCESS_COARSE_LOCATION falls to else and returns before anything is added.
     */
    private fun addPermissionItem(permissionName: String) {
        val item = when (permissionName) {
            Manifest.permission.CAMERA.substring("android.permission.".length) ->
                PermissionItem(R.mipmap.ic_camera, getString(R.string.permission_camera), getString(R.string.permission_camera_desc))

            Manifest.permission.ACCESS_FINE_LOCATION.substring("android.permission.".length) ->
                PermissionItem(R.mipmap.ic_location, getString(R.string.permission_local), getString(R.string.permission_local_desc))

            Manifest.permission.RECORD_AUDIO.substring("android.permission.".length) ->
                PermissionItem(R.mipmap.ic_microphone, getString(R.string.permission_microphone), getString(R.string.permission_microphone_desc))

            Manifest.permission.READ_EXTERNAL_STORAGE.substring("android.permission.".length) ->
                PermissionItem(R.mipmap.ic_storage, getString(R.string.permission_media), getString(R.string.permission_media_desc))

            else -> return
        }

        items.add(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.to_set_button -> {
                // When the user comes back from whatever the requester opens, onResume runs
                // initData again and the list reflects the new grants.
                PermissionRequester().request(this)
            }

            else -> {}
        }
    }
}
