/*
 * Builds the start screen. A FAB opens PurchaseActivityT, and a vertical RecyclerView shown
 * through MyAdapter lists the titles from R.array.array, each paired by position with a drawable
 * from R.array.array_content, all with category 0. Leaving by back takes two presses within two
 * seconds; the first press shows a toast and replays the logo and list animations.
 */
package com.sm.einstein

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

class MainActivity : AppCompatActivity()  {


    var adapter: MyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        overridePendingTransition( R.anim.right_slide_in,R.anim.down_slide_out )
        setContentView(R.layout.main_content)
        //FAB

        val fab: FloatingActionButton = findViewById(R.id.floatingActionButton)
        fab.setOnClickListener { view ->

            startActivity(Intent(this, PurchaseActivityT::class.java))
             Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()



        }

        //리사이클러뷰


        val recyclerView = findViewById<RecyclerView>(R.id.rcView)

        //인스턴스 리스트를 생산해내는 listAll 변수
        val listAll = ArrayList<ListItem>()

        //Item.XML 내 TextView 적용
        val txt: Array<out String> = resources.getStringArray(R.array.array)
        // Titles and images are paired by index. array_content must have at least as many entries
        // as array, or fillArrays throws ArrayIndexOutOfBoundsException.
        listAll.addAll(fillArrays(txt, getImageId(R.array.array_content),0))

        recyclerView.hasFixedSize()
        //레이아웃 매니저
        recyclerView.layoutManager = LinearLayoutManager(this)
        //어댑터 클래스로 인스턴스 생성
        adapter = MyAdapter(listAll, this)
        recyclerView.adapter = adapter



    }


    //헬퍼 메소드
    //리스트 //출력할 이미지//cat
    fun fillArrays(titleArray: Array<out String>, imageArray: IntArray,cat:Int):List<ListItem>
    {

        val list = ArrayList<ListItem>()
        // Walks titleArray by index; an empty title array gives the range 0..-1, no iterations and
        // an empty list, and extra imageArray entries are ignored.
        for (index in 0..titleArray.size-1)
        {
            // Every item gets the same cat; with 3 titles, items 0..2 take imageArray[0..2].
            list.add(ListItem(imageArray[index],titleArray[index], cat))

        }
        return list
    }

    fun getImageId(imageArrayId: Int): IntArray {

        //image xml에서 불러온 이미지 ID값들이 순서 대로 ID값을 부여 받아 obtainTypedArray 해당 ID값을 TypedArray의 ID값에 save
        val tArray = resources.obtainTypedArray(imageArrayId)

        // Sized from the typed array, so XML entry i lands at imageId[i].
        val imageId = IntArray(tArray.length())

        for (index in 0..(tArray.length()-1)){
            // An entry that is not a resource reference yields the default 0.
            imageId[index] = tArray.getResourceId(index, 0)
        }
        // Releases the TypedArray, which must not be read afterwards, so this comes after the
        // loop.
        tArray.recycle()

        return imageId
    }


    /**
     * Set by the first back press and cleared 2000 ms later; while it is true, the next back press
     * runs the default back handling.
     */
    private var doubleBackToExitPressedOnce = false
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.baack_pressed), Toast.LENGTH_SHORT).show()

        // Example: presses at 0 s and 1.5 s exit, but a press at 2.5 s finds the flag reset and
        // starts a new window.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)


        val logoAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.logo_anim)
        val rclAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.recycler_anim)

        //이미지 출력
        val mainImageView: ImageView
        mainImageView = findViewById(R.id.imageMain)
        //리사이클러뷰 출력
        val recyclerView: RecyclerView
        recyclerView = findViewById(R.id.rcView)
        //애니메이션 실행
        mainImageView.startAnimation(logoAnim)
        recyclerView.startAnimation(rclAnim)
    }

}
